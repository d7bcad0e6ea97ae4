/*
 * Implements DMQueue without storing anything: add discards its element and returns 0, remove
 * returns null, and the queue always reports itself as empty, of size zero and closed at both
 * ends; the close methods do nothing.
 */
package com.lanmeren.dm.dataqueue;

public class UnlimitedSizeQueue extends DMQueue {

	@Override
	public int add(Object o) {
		return 0;
	}

	@Override
	public Object remove() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public int getQueueSize() {
		return 0;
	}

	@Override
	public int getObjectInQueue() {
		return 0;
	}

	@Override
	public boolean isLeftEndClosed() {
		return true;
	}

	@Override
	public boolean isRightEndClosed() {
		return true;
	}

	@Override
	public void closeLeftEnd() {
	}

	@Override
	public void closeRightEnd() {
	}
	
}
