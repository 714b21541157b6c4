/*
 * Holds three counters and derives from them whether any mark exists, whether anything is
 * unclaimed, and a pay count.
 */
package com.elmetra.qws.model.viewmodel;

import com.alibaba.fastjson.annotation.JSONField;

public class InsureStatusMark {
	
	private int overdue, unclaimed, obligation;
	
	public void setOverdue(int overdue) {
		this.overdue = overdue;
	}

	public int getUnclaimed() {
		return unclaimed;
	}

	public void setUnclaimed(int unclaimed) {
		this.unclaimed = unclaimed;
	}

	public int getObligation() {
		return obligation;
	}

	public void setObligation(int obligation) {
		this.obligation = obligation;
	}
	
	/**
	 * Kept out of fastjson serialization so the derived total isn't written as a field. For
	 * example, obligation 2 and unclaimed 1 give 3.
	 */
	@JSONField(serialize=false)
	public int getPay(){ return obligation+unclaimed; }
	
	public int getOverdue() {
		return overdue;
	}
	
	public boolean hasUnclaimed(){
		return unclaimed>0;
	}
	
	/**
	 * True when the three counters sum above zero.
	 */
	public boolean hasInsureMark(){
		return overdue+unclaimed+obligation>0;
	}
	
}
