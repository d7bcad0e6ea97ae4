/*
 * Implements a fixed-size ring buffer (64 slots by default) between one producer and one consumer.
 * add and remove loop on 10 ms waits while the buffer is full or empty, then write or read a slot
 * under the object's lock and advance the end or start index. The held-object counter drives both
 * the full and the empty test. Closing either end lets the other side's wait loop exit, with add
 * returning -1 and remove returning null.
 */
package com.lanmeren.dm.dataqueue;

import java.util.concurrent.atomic.AtomicInteger;

public class FastFixedSizeQueue extends DMQueue {
	protected int DEFAULT_QUEUE_SIZE = 64;
	
	private int m_QueueSize = 0;
	
	/**
	 * Because start equals end both when the buffer is empty and when it is full, this count is
	 * what tells the two apart.
	 */
	private AtomicInteger m_ObjectInQueue = new AtomicInteger(0);
	
	private AtomicInteger m_StartPos = new AtomicInteger(0);
	private AtomicInteger m_EndPos = new AtomicInteger(0);

	private boolean m_LeftEndClosed = false;
	private boolean m_RightEndClosed = false;
	
	private Object[] m_QueueBuffer = null;
	
	public FastFixedSizeQueue() {
		m_QueueSize = DEFAULT_QUEUE_SIZE;
		
		m_QueueBuffer = new Object[m_QueueSize];
		for (int i = 0; i < m_QueueSize; i++) {
			m_QueueBuffer[i] = null;
		}
	}
	
	public FastFixedSizeQueue(int size) {
		m_QueueSize = size;

		m_QueueBuffer = new Object[m_QueueSize];
		for (int i = 0; i < m_QueueSize; i++) {
			m_QueueBuffer[i] = null;
		}
	}
	
	/***
	 * Add data into queue
	 * 
	 * return number in queue
	 */
	public int add(Object o) {
		if (isFull()) {
			while (true) {
				try {
					long t1 = System.currentTimeMillis();
					
					synchronized (this) {
						this.wait(10);
					}

					LeftEndWaitTime += System.currentTimeMillis() - t1;
					
					// A closed right end means nothing will drain the buffer, so the add gives up
					// with -1.
					if (m_RightEndClosed)
						return -1;
					
					if (m_ObjectInQueue.get() == m_QueueSize) {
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

		synchronized (this) {
			m_QueueBuffer[m_EndPos.get()] = o;
			moveEndPos();	
			
			// Wakes a consumer waiting in remove; its timed wait would end within 10 ms without
			// this.
			this.notify();
		}
		
		LeftEndRecord++;
		// Returns the count after the add, including the new object.
		return m_ObjectInQueue.get();
	}
		
	/***
	 * Remove data from queue
	 * 
	 * return the first Object inside queue
	 */
	public Object remove() {
		if (isEmpty()) {
			while (true) {
				try {
					long t1 = System.currentTimeMillis();
					
					synchronized (this) {
						this.wait(10);
					}

					RightEndWaitTime += System.currentTimeMillis() - t1;
					
					// Null is returned only when the left end is closed and nothing is held, so
					// objects added before closing are still delivered.
					if (m_LeftEndClosed) {
						if (m_ObjectInQueue.get() == 0)
							return null;
					}
					
					if (m_ObjectInQueue.get() == 0) {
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

		Object o = null;
    	
		synchronized (this) {
		    o = m_QueueBuffer[m_StartPos.get()];
			m_QueueBuffer[m_StartPos.get()] = null;
			moveStartPos();
		}
		
		RightEndRecord++;
		return o;
	}
	
	public boolean isEmpty() {
		return (m_ObjectInQueue.get() == 0);
	}
	
	public boolean isFull() {
		return (m_ObjectInQueue.get() == m_QueueSize);	
	}
	
	private void moveStartPos() {
		if (m_ObjectInQueue.get() == 0 && m_StartPos.get() == m_EndPos.get()) return;
		// With a one-slot buffer, start and end coincide while one object is held, so only the
		// count drops and both indices stay at 0.
		if (m_ObjectInQueue.get() == 1 && m_StartPos.get() == m_EndPos.get()) {
			m_ObjectInQueue.set(0);
			return;
		}
		
		m_StartPos.set((m_StartPos.get() == m_QueueSize-1) ? 0 : m_StartPos.get()+1);
		m_ObjectInQueue.decrementAndGet();
	}
	
	private void moveEndPos() {
		if (m_StartPos.get() == m_EndPos.get() && m_ObjectInQueue.get() == m_QueueSize) return;
		
		// Wraps to 0 after the last slot, e.g. with size 64 an end of 63 becomes 0.
		m_EndPos.set((m_EndPos.get() == m_QueueSize-1) ? 0 : m_EndPos.get()+1) ;
		m_ObjectInQueue.incrementAndGet();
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
		return m_ObjectInQueue.get();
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
