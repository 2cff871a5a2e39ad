/*
 * Wraps a LinkedList as a FIFO queue whose every method locks the instance. A single call is
 * atomic, but a sequence such as isEmpty then poll is not. Lookups and removals by object use the
 * element's equals.
 */
package com.valdelio.ebooksystem_politics.data.downloader;

import java.util.LinkedList;

/**
 * 线程安全的动态数组(先进先出), 用于下载任务的等待队列和工作队列
 */
public class DynamicArray<T> {
	private final LinkedList<T> list = new LinkedList<T>();

	public DynamicArray() {
	}

	/** 追加到末尾 */
	public synchronized void insert(T obj) {
		list.addLast(obj);
	}

	/** 取出并移除第一个元素, 为空时返回null */
	public synchronized T poll() {
		return list.poll();
	}

	public synchronized boolean isEmpty() {
		return list.isEmpty();
	}

	public synchronized boolean contains(T obj) {
		return list.contains(obj);
	}

	public synchronized int size() {
		return list.size();
	}

	/** 取得index处的元素, 越界时返回null */
	public synchronized T getObjectAt(int index) {
		if (index < 0 || index >= list.size()) {
			return null;
		}
		// LinkedList.get walks the list, so the cost of index access grows with list length.
		return list.get(index);
	}

	/** 删除index处的元素(后面的元素前移), 返回被删除的元素, 越界时返回null */
	public synchronized T delete(int index) {
		if (index < 0 || index >= list.size()) {
			return null;
		}
		return list.remove(index);
	}

	/** 删除第一个与obj相等的元素 */
	public synchronized boolean delete(T obj) {
		return list.remove(obj);
	}
}
