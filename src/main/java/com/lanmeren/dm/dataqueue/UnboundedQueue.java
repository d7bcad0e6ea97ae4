/*
 * Queue on a lock-free ConcurrentLinkedQueue that has a soft limit m_QueueSize, kept by add
 * through the counter m_ObjectInQueue. add sleeps in 10 ms steps while the counter is at the
 * limit. remove sleeps in 10 ms steps while the buffer is empty. Each sleep is added to the
 * inherited wait counters. Changes to the counter are made while holding this object's lock, and
 * the counter is volatile so the sleeping loops see updates from other threads. The close methods
 * set flags that these loops check between sleeps.
 */
package com.lanmeren.dm.dataqueue;

import java.util.concurrent.ConcurrentLinkedQueue;

public class UnboundedQueue extends DMQueue {
	protected int DEFAULT_QUEUE_SIZE = 64;
	
	private int m_QueueSize = 0;
	/**
	 * Volatile so add's loop sees decrements made by remove on another thread.
	 */
	private volatile int m_ObjectInQueue = 0;
	
	private boolean m_LeftEndClosed = false;
	private boolean m_RightEndClosed = false;
	private ConcurrentLinkedQueue<Object> m_QueueBuffer = null;
	
	public UnboundedQueue() {
		m_QueueSize = DEFAULT_QUEUE_SIZE;
		m_QueueBuffer = new ConcurrentLinkedQueue<Object>();
	}
	
	public UnboundedQueue(int size){
		m_QueueSize = size;
		m_QueueBuffer = new ConcurrentLinkedQueue<Object> ();
	}
	
	@Override
	public int add(Object o){
		if(m_RightEndClosed)
			return -1;
		
		// With the default limit of 64, the 65th add sleeps until a remove brings the counter down
		// to 63.
		if(m_ObjectInQueue >= m_QueueSize){
			// wait for a while for remove() to make some room.
			while(m_ObjectInQueue >= m_QueueSize){
				if(m_RightEndClosed){
					return -1;
				}
				
				long t1 = System.currentTimeMillis();

				try {Thread.sleep(10);} catch (InterruptedException e) {}
				
				LeftEndWaitTime += System.currentTimeMillis() - t1;
			}
		}
		
		// The element is stored first and counted afterwards.
		m_QueueBuffer.add(o);
		LeftEndRecord++;
		synchronized(this){ m_ObjectInQueue++; }
		return 1;
	}
	
	@Override
	public Object remove(){
		// A first poll returns data at once without entering the sleep loop.
		Object o = m_QueueBuffer.poll();
		if(o == null){
			// An empty queue whose left end is closed has nothing more to deliver, so null ends
			// consumption.
			if(m_LeftEndClosed)
				return null;
			else{
				while(m_QueueBuffer.isEmpty()){
					if(m_LeftEndClosed){
						return null;
					}
					
					long t1 = System.currentTimeMillis();
					
					try {Thread.sleep(10);} catch (InterruptedException e) {}
					
					RightEndWaitTime += System.currentTimeMillis() - t1;
				}
				
				o = m_QueueBuffer.poll();
			}
		}
		
		RightEndRecord++;
		synchronized(this){ m_ObjectInQueue--; }
		return o;
	}
	
	@Override
	public boolean isEmpty(){
		return m_QueueBuffer.isEmpty();
	}
	
	public boolean isFull(){
		// Uses the buffer's real size, which ConcurrentLinkedQueue computes by walking every node,
		// rather than the counter.
		if(m_QueueBuffer.size() >= m_QueueSize)
			return true;
		
		return false;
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
	public synchronized void closeLeftEnd(){
		m_LeftEndClosed = true;
		// notify needs this object's monitor, which the synchronized method holds.
		notify();
	}
	
	@Override
	public synchronized void closeRightEnd(){
		m_RightEndClosed = true;
		notify();
	}
}
