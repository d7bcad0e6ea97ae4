package com.lanmeren.dm.dataqueue;

import java.util.ArrayList;

/**
 * Four channels, each with 64 null-filled slots. The queue operations below return constants and
 * do not touch these buffers.
 */
public class FixedSizeMultiChannelQueue extends DMQueue {
	protected final int CHANNEL_NUMBER = 4;
	protected int DEFAULT_QUEUE_SIZE = 64;
	
	private int[] m_QueueSize = null;
	
	private int[] m_ObjectInQueue = null;
	
	private int[] m_StartPos = null;
	private int[] m_EndPos = null;
	
	private boolean m_LeftEndClosed = false;
	private boolean m_RightEndClosed = false;
	
	private ArrayList<Object>[] m_QueueBuffer = null;
	
	private boolean m_Debug = false;
	
	public FixedSizeMultiChannelQueue() {
		m_QueueSize = new int[CHANNEL_NUMBER];
		for (int i = 0; i < CHANNEL_NUMBER; i++) {
			m_QueueSize[i] = DEFAULT_QUEUE_SIZE;
		}

		m_QueueBuffer = new ArrayList[CHANNEL_NUMBER];
		for (int i = 0; i < CHANNEL_NUMBER; i++) {
			m_QueueBuffer[i] = new ArrayList<Object>(m_QueueSize[i]);
			
			for (int j = 0; j < m_QueueSize[i]; j++) {
				m_QueueBuffer[i].add(j, null);
			}
		}
	}
	
	public int add(Object o) {
		
		
		return 0;
	}

	@Override
	public void closeLeftEnd() {
		
		
	}

	@Override
	public void closeRightEnd() {
		
		
	}

	@Override
	public int getObjectInQueue() {
		
		return 0;
	}

	@Override
	public int getQueueSize() {
		
		return 0;
	}

	@Override
	public boolean isEmpty() {
		
		return false;
	}

	@Override
	public boolean isLeftEndClosed() {
		
		return false;
	}

	@Override
	public boolean isRightEndClosed() {
		
		return false;
	}

	@Override
	public Object remove() {
		
		return null;
	}
	


}
