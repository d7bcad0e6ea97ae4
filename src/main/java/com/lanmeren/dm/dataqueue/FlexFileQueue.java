/*
 * Queue that never blocks producers: elements go to a MemoryFileBackedQueue, which holds up to 120
 * in memory and writes the rest to a file. add and remove synchronize on this object. A remover
 * waiting on an empty queue sets bWaitForAdd so add knows to notify it. The close methods also
 * notify, so a waiting remover rechecks the flags. close and delete release the backing file.
 */
package com.lanmeren.dm.dataqueue;

import com.lanmeren.dm.dataqueue.imp.MemoryFileBackedQueue;

import java.io.IOException;

public class FlexFileQueue extends DMQueue {
	MemoryFileBackedQueue<Object> queue;
	private boolean bWaitForAdd = false;
	
	private boolean m_LeftEndClosed = false;
	private boolean m_RightEndClosed = false;
	
	public FlexFileQueue() throws IOException{
		queue = new MemoryFileBackedQueue<Object>(120);
	}
	
	@Override
	public synchronized int add(Object o){
		// add never blocks and returns the new total size rather than 1, or -1 if the element
		// could not be stored.
		if(!queue.offer(o))
			return -1;
		// Only a remover inside wait sets this flag, so a notify is sent only when someone is
		// waiting.
		if(bWaitForAdd)
			notify();
		LeftEndRecord++;
		
		return queue.size();
	}

	@Override
	public synchronized Object remove(){
		// wait(20) returns after at most 20 ms even without notify, so the left-end flag is
		// rechecked at least that often; an interrupt is swallowed and the loop continues.
		while(isEmpty()){
			try {
				long t1 = System.currentTimeMillis();
				bWaitForAdd = true;
				wait(20);
				bWaitForAdd = false;
				
				RightEndWaitTime += System.currentTimeMillis() - t1;
				
				if(!isEmpty())
					break;
				
				if(m_LeftEndClosed)
					return null;
			} catch (InterruptedException e) {}
		}
		
		Object o = queue.poll();
		RightEndRecord++;
		return o;
	}
	
	@Override
	public boolean isEmpty(){
		return queue.isEmpty();
	}
	
	@Override
	public int getQueueSize(){
		// Returns the current element count, the same value as getObjectInQueue, because the
		// backing queue has no fixed capacity.
		return queue.size();
	}
	
	@Override
	public int getObjectInQueue(){
		return queue.size();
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
		notify();
	}
	
	@Override
	public synchronized void closeRightEnd(){
		m_RightEndClosed = true;
		notify();
	}
	
	public void close(){
		queue.close();
	}
	
	public void delete() {
		// Closes the streams before deleting the file.
		queue.close();
		queue.delete();
	}
}
