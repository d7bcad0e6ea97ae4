package com.lanmeren.dm.dataqueue.imp;

import java.io.IOException;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A {@link Queue} that fits up to a specified number of queued objects in
 * memory and it pages them to disk after that.
 **/

public class MemoryFileBackedQueue<E> extends AbstractQueue<E> {

	/**
	 * Default number of objects to keep memory.
	 **/
	private static final int DEFAULT_THRESHOLD = 10;

	/**
	 * In-memory queue.
	 **/
	private Queue<E> memoryQueue;

	/**
	 * On-disk queue.
	 **/
	private FileBackedQueue<E> fileQueue;

	/**
	 * Number of objects to keep in memory.
	 **/
	private int threshold;

	/**
	 * Ctor with the default number of objects to keep in memory.
	 * 
	 * @throws IOException
	 *             if something goes wrong while trying to create an empty
	 *             on-disk backing queue.
	 */
	public MemoryFileBackedQueue() throws IOException {
		this(DEFAULT_THRESHOLD);
	}

	/**
	 * Ctor.
	 * 
	 * @param threshold
	 *            The number of objects to keep in memory.
	 * @throws IOException
	 *             if something goes wrong while trying to create an empty
	 *             on-disk backing queue.
	 */
	public MemoryFileBackedQueue(int threshold) throws IOException {
		this.threshold = threshold;
		this.memoryQueue = new LinkedList<E>();
		this.fileQueue = new FileBackedQueue<E>();
	}

	@Override
	public boolean offer(E e) {
		// will be used to keep the return value
		boolean retValue = false;
		//Load back to memory queue
		while (memoryQueue.size() < threshold && fileQueue.size() > 0) {
			E b = fileQueue.poll();
			memoryQueue.offer(b);
		}
		//If memory queue is still not full.
		if (threshold > memoryQueue.size()) {
			retValue = memoryQueue.offer(e);
		} 
		else {
			// add the value to file queue
			retValue = fileQueue.offer(e);
		}

		return retValue;
	}

	/**
	 * 
	 * {@inheritdoc}
	 **/
	@Override
	public E poll() {
		E retValue = null;

		// Memory is always drained first; file items come back through poll here or through the
		// refill in offer.
		if (memoryQueue.size() > 0) {
			retValue = memoryQueue.poll();
		} 
		else if (fileQueue.size() > 0) {
			retValue = fileQueue.poll();
		}

		return retValue;
	}

	/**
	 * Not supported.
	 * 
	 * @return <code>null</code> always.
	 **/
	@Override
	public E peek() {
		// Returning null here means element() from AbstractQueue throws even when the queue has
		// items.
		return null;
	}

	/**
	 * {@inheritdoc}
	 **/
	@Override
	public int size() {
		return fileQueue.size() + memoryQueue.size();
	}

	/**
	 * Not supported.
	 * 
	 * @return <code>null</code> always.
	 **/
	@Override
	public Iterator<E> iterator() {
		// Returning null breaks the AbstractQueue methods that iterate, such as contains, toString
		// and clear.
		return null;
	}

	public void close() {
		this.fileQueue.close();

	}
	
	public void delete() {
		fileQueue.delete();
	}
}
