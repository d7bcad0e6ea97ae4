/*
 * Bounded queue over a LinkedBlockingQueue whose capacity is fixed when the object is built.
 * Producers call add and consumers call remove; each retries in timed 50 ms attempts and adds the
 * time of every failed attempt to the inherited wait counters. Between attempts, add gives up once
 * the right end is closed and remove gives up once the left end is closed. The close methods only
 * set those flags, so a blocked caller notices a close within about one 50 ms attempt.
 */
package com.lanmeren.dm.dataqueue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FixedSizeQueue2 extends DMQueue {
	/**
	 * The no-argument constructor reads this value; an instance initializer runs before the
	 * constructor body, so it is already 64 there.
	 */
	protected int DEFAULT_QUEUE_SIZE = 64;
	
	private int m_QueueSize = 0;
	private int m_ObjectInQueue = 0;

	private boolean bWaitForAdd = false;
	private boolean bWaitForRemove = false;
	
	private boolean m_LeftEndClosed = false;
	private boolean m_RightEndClosed = false;
	private LinkedBlockingQueue<Object> m_QueueBuffer = null;
	
	public FixedSizeQueue2() {
		m_QueueSize = DEFAULT_QUEUE_SIZE;
		m_QueueBuffer = new LinkedBlockingQueue<Object>(m_QueueSize);
	}
	
	public FixedSizeQueue2(int size){
		m_QueueSize = size;
		m_QueueBuffer = new LinkedBlockingQueue<Object> (m_QueueSize);
	}
	
	@Override
	public int add(Object o){
		try {
			while(true){
				long t1 = System.currentTimeMillis();
				// Waits up to 50 ms for room; the close flag is checked only after a failed offer,
				// so an add with room still succeeds after the right end is closed.
				if(m_QueueBuffer.offer(o, 50, TimeUnit.MILLISECONDS)){
					break;
				}
				LeftEndWaitTime += System.currentTimeMillis() - t1;
				
				if(m_RightEndClosed){
					return -1;
				}
			}
		} catch (InterruptedException e) {
			// An interrupted add returns -1 without counting a record.
			return -1;
		}
		LeftEndRecord++;
		return 1;
	}
	
	@Override
	public Object remove(){
		Object o = null;
		try {
			while(true){
				long t1 = System.currentTimeMillis();
				// LinkedBlockingQueue does not accept null elements, so null here can only mean
				// the 50 ms timeout passed.
				o = m_QueueBuffer.poll(50, TimeUnit.MILLISECONDS);
				if(o != null)
					break;
				
				RightEndWaitTime += System.currentTimeMillis() - t1;
				
				// Checked only after an empty poll, so remaining elements are drained before a
				// closed left end yields null.
				if(m_LeftEndClosed){
					return null;
				}
			}
		} catch (InterruptedException e) {
			return null;
		}
		RightEndRecord++;
		return o;
	}
	
	@Override
	public boolean isEmpty(){
		return (m_QueueBuffer.size() == 0);
	}
	
	public boolean isFull(){
		return m_QueueBuffer.size() == m_QueueSize;
	}
	
	@Override
	public int getQueueSize(){
		return m_QueueSize;
	}
	
	@Override
	public int getObjectInQueue(){
		return m_QueueBuffer.size();
	}

	@Override
	public boolean isLeftEndClosed(){
		return m_LeftEndClosed;
	}
	
	@Override
	public boolean isRightEndClosed(){
		return m_RightEndClosed;
	}
	
	@Override
	public void closeLeftEnd(){
		m_LeftEndClosed = true;
	}
	
	@Override
	public void closeRightEnd(){
		m_RightEndClosed = true;
	}
}
