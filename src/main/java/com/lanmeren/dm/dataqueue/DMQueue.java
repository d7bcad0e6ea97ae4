/*
 * Defines the contract for a bounded queue between a producer on the left end and a consumer on
 * the right end. Subclasses implement add, remove and the closing of each end. This base keeps
 * per-end wait-time and record counters that subclasses update, the names of the stages attached
 * to each end, and column metadata.
 */
package com.lanmeren.dm.dataqueue;

import com.lanmeren.dm.core.DMMetaColumn;

import java.util.List;

public abstract class DMQueue {
	/**
	 * Wait times accumulate milliseconds spent blocked, and record counts tally the completed adds
	 * and removes.
	 */
	protected long	LeftEndWaitTime 	= 0;
	protected long	RightEndWaitTime 	= 0;
	protected long	LeftEndRecord 		= 0;
	protected long	RightEndRecord 		= 0;
	protected String leftEndName 		= null;
	protected String rightEndName 		= null;
	protected List<DMMetaColumn> columnMeta = null;
	
	public abstract int add(Object o);
	public abstract Object remove();
	public abstract boolean isEmpty();
	
	public abstract int getQueueSize();
	public abstract int getObjectInQueue();

	public abstract boolean isLeftEndClosed();
	public abstract boolean isRightEndClosed();
	public abstract void closeLeftEnd();
	public abstract void closeRightEnd();
	
	
	public long getLeftEndWaitTime() {
		return LeftEndWaitTime;
	}
	
	public long getRightEndWaitTime() {
		return RightEndWaitTime;
	}
	
	public long getLeftEndRecord() {
		return LeftEndRecord;
	}
	
	public long getRightEndRecord() {
		return RightEndRecord;
	}
	
	public void setLeftEndName(String name) {
		leftEndName = name;
	}
	
	public String getLeftEndName() {
		return this.leftEndName;
	}
	
	/**
	 * An end counts as unattached until a name is set for it.
	 */
	public boolean isLeftEndNull() {
		return (leftEndName == null);
	}
	
	public void setRightEndName(String name) {
		rightEndName = name;
	}
	
	public String getRightEndName() {
		return this.rightEndName;
	}
	
	public boolean isRightEndNull() {
		return (rightEndName == null);
	}
	
	public List<DMMetaColumn> getMetaColumn() {
		return this.columnMeta;
	}
	
	public void setMetaColumn(List<DMMetaColumn> meta) {
		this.columnMeta = meta;
	}
}
