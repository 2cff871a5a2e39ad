package com.valdelio.ebooksystem_politics.logic.knowledge.mastery;

import java.io.Serializable;

/**
 * One rankable item under a tag. Its priority is 0.7 times its weight plus 0.3 times its
 * Ebbinghaus remember rate, and it changes only when calPriority runs. equals compares the tag and
 * id pair, which is also how RecommendManager keys its nodes.
 */
public class RecommendNode  implements Serializable, Comparable{

	private static final long serialVersionUID = 1L;
	
	private String tag ;
	private String id;
	private Ebbinghaus eb;
	private double weight;
	private double priority;
	
	public RecommendNode(String tagStr, String nodeId, Ebbinghaus eb, double weight) {
		this.tag = tagStr;
		this.id =nodeId;
		this.eb = eb;
		this.weight = weight;
		this.priority = 0;
	}

 	@Override
	public int compareTo(Object o) {
		return (this.weight == ((RecommendNode)o).weight) 
				? 0 
				: ((this.weight < ((RecommendNode)o).weight) ? 1 : -1);
	}
	
	boolean equals(RecommendNode rn) {
		return rn.getTag().equals(this.tag)
				&& rn.getId().equals(this.id);
	}
	
	double setWeight(double newWeight) {
		double oldw = this.weight;
		this.weight = newWeight;
		return oldw;
	}
	
	String getId() {
		return this.id;
	}
	String getTag() {
		return this.tag;
	}
	
	
	double calPriority() {
		// For example, weight -4 and an unknown rate of -1 give -2.8 - 0.3 = -3.1.
		this.priority = this.weight * 0.7 + this.eb.getRememberRate() * 0.3;
		return this.priority;
	}
	
	double getPriority() {
		return this.priority;
	}
	
	public Ebbinghaus getEbbinghaus() {
		return eb;
	}

	public void setEbbinghaus(Ebbinghaus eb) {
		this.eb = eb;
	}
	
}
