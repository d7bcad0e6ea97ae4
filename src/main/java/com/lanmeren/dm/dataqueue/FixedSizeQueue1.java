package com.lanmeren.dm.dataqueue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a LinkedBlockingQueue with its own count used for isEmpty and isFull. The close flags are
 * checked only after a wait.
 */
public class FixedSizeQueue1 extends DMQueue {
	protected int DEFAULT_QUEUE_SIZE = 64;
	
	private int m_QueueSize = 0;
	private volatile int m_ObjectInQueue = 0;

	private boolean bWaitForAdd = false;
	private boolean bWaitForRemove = false;
	
	private volatile boolean m_LeftEndClosed = false;
	private volatile boolean m_RightEndClosed = false;
	
	private LinkedBlockingQueue<Object> m_QueueBuffer = null;
	
	public FixedSizeQueue1() {
		m_QueueSize = DEFAULT_QUEUE_SIZE;
		m_QueueBuffer = new LinkedBlockingQueue<Object>(m_QueueSize);
	}
	
	public FixedSizeQueue1(int size) {
		m_QueueSize = size;
		m_QueueBuffer = new LinkedBlockingQueue<Object>(m_QueueSize);
	}
	
	/***
	 * Add data into queue
	 * 
	 * return 1 on success, -1 if the right end is closed or the put is interrupted
	 */
	public int add(Object o) {
		if (isFull()) {
			while (true) {
				try {
					long t1 = System.currentTimeMillis();
					
					bWaitForRemove = true;
					synchronized (this) {
						// The timeout means a notify missed between the isFull check and the wait
						// costs at most 20 ms.
						wait(20);
					}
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

		try {
			// The separate count and the real queue can disagree, so wait in short steps and watch the right end.
			while (!m_QueueBuffer.offer(o, 20, TimeUnit.MILLISECONDS)) {
				if (m_RightEndClosed)
					return -1;
			}
		} catch (InterruptedException e) {
			return -1;
		}
		
		synchronized (this) {
			LeftEndRecord++;
			// The count changes only after the put succeeds.
			m_ObjectInQueue++;
			if (bWaitForAdd) {
				this.notify();
			}
		}
		
		return 1;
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
					
					bWaitForAdd = true;
					synchronized (this) {
						wait(20);
					}
					bWaitForAdd = false;
					
					RightEndWaitTime += System.currentTimeMillis() - t1;
					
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
	    try {
			// An interrupt during poll returns null, the same value that signals end of data.
			while (o == null) {
				boolean closed = m_LeftEndClosed;
				o = m_QueueBuffer.poll(20, TimeUnit.MILLISECONDS);
				if (o == null && closed)
					return null;
			}
		} catch (InterruptedException e) {
			return null;
		}
	
	    synchronized(this) {
	    	RightEndRecord++;
		    m_ObjectInQueue--;
		    
		    if (bWaitForRemove) {
				this.notify();
			}
	    }
	    
		return o;
	}
	
	public boolean isEmpty() {
		return (m_ObjectInQueue == 0);
	}
	
	public boolean isFull() {
		return (m_ObjectInQueue == m_QueueSize);	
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
		// notifyAll wakes both blocked producers and blocked consumers so they can see the close.
		this.notifyAll();
	}

	@Override
	synchronized public void closeRightEnd() {
		m_RightEndClosed = true;
		this.notifyAll();
	}

}
