/*
 * Estimates how well one item is remembered. The share of right answers is scaled by a forgetting
 * factor that falls with the hours since PrimaryMemoryTime, and getMemoryLevel buckets the result.
 * Setting either count restamps that time and recomputes the stored rate.
 */
package com.valdelio.ebooksystem_politics.logic.knowledge.mastery;

import java.io.Serializable;

public class Ebbinghaus implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int totalExerciseCount = -1;
	public int rightExerciseCount = -1;
	public long PrimaryMemoryTime= -1;
	public long ackLongTermMemeryTime = -1;
	
	private double curRememberRate = 0.0;
	private double ackAlpha = 0.0;
	
	public Ebbinghaus() {
		this.totalExerciseCount = 0;
		this.rightExerciseCount = 0;
		this.PrimaryMemoryTime = 0;
		this.ackLongTermMemeryTime = 0;
		
		// -1 marks an unknown rate until a positive total count is set; getMemoryLevel maps -1 to
		// UNKNOWN.
		this.curRememberRate = -1;
		this.ackAlpha = 1;
	}
	
	public MemoryLevel getMemoryLevel() {
		double r  = this.getRememberRate();
		if(r > 0.95) 
			return MemoryLevel.REMEMBERED;
		else if(r > 0.25)
			return MemoryLevel.PART_REMEMBERED;
		else if(r > -1)
			return MemoryLevel.NOT_REMEMBERED;
		else 
			return MemoryLevel.UNKNOWN;
	}
	
	public static enum MemoryLevel {
		REMEMBERED, PART_REMEMBERED, NOT_REMEMBERED, UNKNOWN;
	}
	
	public double getRememberRate() {
		return declineByTime();
	}
	
	public void setTotalTestCount(int c) {
		this.totalExerciseCount = c;
		this.PrimaryMemoryTime = System.currentTimeMillis() / 1000;
		initRememberRate();
	}
	
	public int getTotalTestCount() {
		return this.totalExerciseCount;
	}
	
	public void setRightTestCount(int c) {
		this.rightExerciseCount = c;
		this.PrimaryMemoryTime = System.currentTimeMillis() / 1000;
		initRememberRate();
	}
	
	public int getRightTestCount() {
		return this.rightExerciseCount;
	}
	
	public void setRemembered() {
		// move the memory time 32 days back
		this.PrimaryMemoryTime = (System.currentTimeMillis()/1000 - 60*60*24*32);
		this.ackAlpha = getCurAlpha();
	}
	
	/**
	 * Factor 1 - 0.56 * hours^0.06, with the hours truncated by integer division. It is 1 right
	 * after a restamp and about 0.166 at 768 hours, the 32 days set by setRemembered.
	 */
	private double getCurAlpha() {
		long curTime = System.currentTimeMillis() / 1000;
		return 1 - 0.56*Math.pow((curTime - this.PrimaryMemoryTime) / 3600, 0.06);
	}
	
	private void initRememberRate() {
		
		if(this.totalExerciseCount <= 0) {
			this.curRememberRate = -1;
			return;
		}
		if(this.PrimaryMemoryTime <= 0) {
			this.curRememberRate = -1;	
			return;
		}
		float rightRate = (float)rightExerciseCount / totalExerciseCount;
		double curAlpha = getCurAlpha();
		this.curRememberRate = rightRate * curAlpha;
	}
	
	/**
	 * Scales the stored rate by how far the factor has fallen since ackAlpha. While ackAlpha is 1,
	 * this is the stored rate times the current factor.
	 */
	private double declineByTime() {
		if(this.curRememberRate == -1) 
			return this.curRememberRate;
		double curAlpha = getCurAlpha();
		return this.curRememberRate * (1- (ackAlpha - curAlpha));
	}
}
