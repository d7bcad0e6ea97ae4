package com.lanmeren.dm.dataqueue;

import java.util.ArrayList;

/**
 * Four channels, each with 64 null-filled slots; records go round the channels.
 */
public class FixedSizeMultiChannelQueue extends DMQueue {
	protected final int CHANNEL_NUMBER = 4;
	protected int DEFAULT_QUEUE_SIZE = 64;
	
	private int[] m_QueueSize = null;
	
	private int[] m_ObjectInQueue = null;
	
	private int[] m_StartPos = null;
	private int[] m_EndPos = null;
	
	private volatile boolean m_LeftEndClosed = false;
	private boolean m_RightEndClosed = false;
	
	private ArrayList<Object>[] m_QueueBuffer = null;
	
	private boolean m_Debug = false;
	
	public FixedSizeMultiChannelQueue() {
		m_QueueSize = new int[CHANNEL_NUMBER];
		for (int i = 0; i < CHANNEL_NUMBER; i++) {
			m_QueueSize[i] = DEFAULT_QUEUE_SIZE;
		}
		m_ObjectInQueue = new int[CHANNEL_NUMBER];
		m_StartPos = new int[CHANNEL_NUMBER];
		m_EndPos = new int[CHANNEL_NUMBER];

		m_QueueBuffer = new ArrayList[CHANNEL_NUMBER];
		for (int i = 0; i < CHANNEL_NUMBER; i++) {
			m_QueueBuffer[i] = new ArrayList<Object>(m_QueueSize[i]);
			
			for (int j = 0; j < m_QueueSize[i]; j++) {
				m_QueueBuffer[i].add(j, null);
			}
		}
	}
	
	/**
	 * Channel the next add writes to and the next remove reads from; both go round the channels in
	 * the same order, so records leave in the order they came.
	 */
	private int m_AddChannel = 0;
	private int m_RemoveChannel = 0;
	
	/***
	 * Add data into the next channel, waiting in 20 ms slices while it is full.
	 * 
	 * return number in that channel, or -1 when the right end is closed
	 */
	synchronized public int add(Object o) {
		int c = m_AddChannel;
		while (m_ObjectInQueue[c] == m_QueueSize[c]) {
			if (m_RightEndClosed)
				return -1;
			long t1 = System.currentTimeMillis();
			try {
				this.wait(20);
			}
			catch(InterruptedException e) {
			}
			LeftEndWaitTime += System.currentTimeMillis() - t1;
		}
		
		m_QueueBuffer[c].set(m_EndPos[c], o);
		m_EndPos[c] = (m_EndPos[c] + 1) % m_QueueSize[c];
		m_ObjectInQueue[c]++;
		m_AddChannel = (c + 1) % CHANNEL_NUMBER;
		
		LeftEndRecord++;
		this.notifyAll();
		
		return m_ObjectInQueue[c];
	}

	@Override
	synchronized public void closeLeftEnd() {
		m_LeftEndClosed = true;
		this.notifyAll();
	}

	@Override
	synchronized public void closeRightEnd() {
		m_RightEndClosed = true;
		this.notifyAll();
	}

	@Override
	public int getObjectInQueue() {
		int n = 0;
		for (int i = 0; i < CHANNEL_NUMBER; i++) {
			n += m_ObjectInQueue[i];
		}
		return n;
	}

	@Override
	public int getQueueSize() {
		int n = 0;
		for (int i = 0; i < CHANNEL_NUMBER; i++) {
			n += m_QueueSize[i];
		}
		return n;
	}

	@Override
	public boolean isEmpty() {
		return getObjectInQueue() == 0;
	}

	@Override
	public boolean isLeftEndClosed() {
		return m_LeftEndClosed;
	}

	@Override
	public boolean isRightEndClosed() {
		return m_RightEndClosed;
	}

	/***
	 * Remove data from the next channel, waiting in 20 ms slices while it is empty.
	 * 
	 * return the first Object of that channel, or null once the left end is closed and the
	 * queue is drained
	 */
	@Override
	synchronized public Object remove() {
		int c = m_RemoveChannel;
		while (m_ObjectInQueue[c] == 0) {
			if (m_LeftEndClosed)
				return null;
			long t1 = System.currentTimeMillis();
			try {
				this.wait(20);
			}
			catch(InterruptedException e) {
			}
			RightEndWaitTime += System.currentTimeMillis() - t1;
		}
		
		Object o = m_QueueBuffer[c].get(m_StartPos[c]);
		m_QueueBuffer[c].set(m_StartPos[c], null);
		m_StartPos[c] = (m_StartPos[c] + 1) % m_QueueSize[c];
		m_ObjectInQueue[c]--;
		m_RemoveChannel = (c + 1) % CHANNEL_NUMBER;
		
		RightEndRecord++;
		this.notifyAll();
		
		return o;
	}
	
}
