/*
 * Implements the same one-producer, one-consumer ring buffer, with every add and remove
 * synchronized on the queue. A caller that finds the buffer full or empty waits in 20 ms slices
 * until the other side makes room or data, or until the opposite end closes. The wait flags let
 * add and remove notify only when the other side is actually waiting. A capacity passed to the
 * constructor is capped at 128 slots.
 */
package com.lanmeren.dm.dataqueue;

import java.util.ArrayList;

public class FixedSizeQueue extends DMQueue {
	protected int DEFAULT_QUEUE_SIZE = 64;
	
	private int m_QueueSize = 0;
	
	private volatile int m_ObjectInQueue = 0;
	
	private int m_StartPos = 0;
	private int m_EndPos = 0;

	/**
	 * Set around a wait so the other side knows a notify is wanted; bWaitForRemove marks a waiting
	 * add, bWaitForAdd a waiting remove.
	 */
	private boolean bWaitForAdd = false;
	private boolean bWaitForRemove = false;
	
	private volatile boolean m_LeftEndClosed = false;
	private boolean m_RightEndClosed = false;
	
	private ArrayList<Object> m_QueueBuffer = null;
	
	public FixedSizeQueue() {
		m_QueueSize = DEFAULT_QUEUE_SIZE;
		
		m_QueueBuffer = new ArrayList<Object>(m_QueueSize);
		for (int i = 0; i < m_QueueSize; i++) {
			m_QueueBuffer.add(i, null);
		}
	}
	
	public FixedSizeQueue(int size) {
		m_QueueSize = size;
		// Sizes above 128 are cut down, e.g. 500 gives 128 slots.
		if (m_QueueSize > 128) {
			m_QueueSize = 128;
		}
	
		m_QueueBuffer = new ArrayList<Object>(m_QueueSize);
		for (int i = 0; i < m_QueueSize; i++) {
			m_QueueBuffer.add(i, null);
		}
	}
	
	/***
	 * Add data into queue
	 * 
	 * return number in queue
	 */
	synchronized public int add(Object o) {
		if (isFull()) {
			while (true) {
				try {
					long t1 = System.currentTimeMillis();
					
					bWaitForRemove = true;
					// Waiting releases the lock, which lets remove take an object and notify; the
					// timeout bounds the wait even when no notify comes.
					this.wait(20);			// wait for at most 20ms
					bWaitForRemove = false;

					LeftEndWaitTime += System.currentTimeMillis() - t1;
					
					if (m_RightEndClosed)
						return -1;
					
					if (isFull()) {
						continue;
					}
					else {
						break;
					}
				}
				catch(InterruptedException e) {
					continue;
				}
			}
		}

		m_QueueBuffer.set(m_EndPos, o);
		moveEndPos();
		
		LeftEndRecord++;
		
		if (bWaitForAdd) {
			this.notify();
		}
		
		return m_ObjectInQueue;
	}
		
	/***
	 * Remove data from queue
	 * 
	 * return the first Object inside queue
	 */
	synchronized public Object remove() {
		if (isEmpty()) {
			while (true) {
				try {
					long t1 = System.currentTimeMillis();
					
					bWaitForAdd = true;
					this.wait(20);
					bWaitForAdd = false;
					
					RightEndWaitTime += System.currentTimeMillis() - t1;
					
					// Data is checked before the closed flag, so objects still held after the left
					// end closes are delivered before null is returned.
					if (!isEmpty()) 
						break;
					else if (m_LeftEndClosed)
						return null;
					else
						continue;
				}
				catch(InterruptedException e) {
					continue;
				}
			}
		}

		Object o = null;

	    // Reads the oldest slot and clears it so the buffer does not keep the reference.
	    o = m_QueueBuffer.get(m_StartPos);
		m_QueueBuffer.set(m_StartPos, null);
		
		moveStartPos();

		RightEndRecord++;
		
		if (bWaitForRemove) {
			this.notify();
		}
    	
		return o;
	}
	
	public boolean isEmpty() {
		return (m_ObjectInQueue == 0);
	}
	
	public boolean isFull() {
		return (m_ObjectInQueue == m_QueueSize);	
	}
	
	private void moveStartPos() {
		// With a one-slot buffer, start and end coincide while one object is held, so only the
		// count drops.
		if (m_StartPos == m_EndPos && m_ObjectInQueue == 0) return;
		
		if (m_StartPos == m_EndPos && m_ObjectInQueue == 1) {
			m_ObjectInQueue = 0;
			return;
		}
		
		// Wraps to 0 after the last slot, e.g. with size 128 a start of 127 becomes 0.
		m_StartPos = (m_StartPos == m_QueueSize-1) ? 0 : m_StartPos+1;
		m_ObjectInQueue--;
	}
	
	private void moveEndPos() {
		if (m_StartPos == m_EndPos && m_ObjectInQueue == m_QueueSize) return;
		
		m_EndPos = (m_EndPos == m_QueueSize-1) ? 0 : m_EndPos+1;
		m_ObjectInQueue++;
	}
	
	synchronized public void dumpQueue() {
		System.out.println(m_QueueBuffer);
		System.out.println("Start:" + m_StartPos 
				+ ", End:" + m_EndPos
				+ ", DataLength:" + m_ObjectInQueue);
	}

	public int getQueueSize() {
		return m_QueueSize;
	}

	public int getObjectInQueue() {
		return m_ObjectInQueue;
	}

	@Override
	public boolean isLeftEndClosed() {
		return m_LeftEndClosed;
	}

	@Override
	public boolean isRightEndClosed() {
		return m_RightEndClosed;
	}

	@Override
	synchronized public void closeLeftEnd() {
		m_LeftEndClosed = true;
		this.notify();
	}

	@Override
	synchronized public void closeRightEnd() {
		m_RightEndClosed = true;
		this.notify();
	}

}
