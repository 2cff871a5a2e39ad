/*
 * A last-in-first-out stack on a singly linked chain: push adds a node on top, pop unlinks it, and
 * size is a running counter. Null elements are allowed, so a null from pop or peek does not show
 * the stack is empty; use empty() for that.
 */
package com.valdelio.ebooksystem_politics.utils;

/**
 * 基于链表的栈(后进先出)
 */
public class LinkStack<T> {

	private class Node {
		T data;
		Node next;

		Node(T data, Node next) {
			this.data = data;
			this.next = next;
		}
	}

	private Node top = null;
	private int size = 0;

	public LinkStack() {
	}

	/** 入栈 */
	public void push(T data) {
		top = new Node(data, top);
		size++;
	}

	/** 出栈, 栈空时返回null */
	public T pop() {
		if (top == null) {
			return null;
		}
		T data = top.data;
		top = top.next;
		size--;
		return data;
	}

	/** 取栈顶元素(不出栈), 栈空时返回null */
	public T peek() {
		return top == null ? null : top.data;
	}

	/** 栈是否为空 */
	public boolean empty() {
		return top == null;
	}

	public int size() {
		return size;
	}
}
