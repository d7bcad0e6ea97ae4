/*
 * Process-wide singleton holding a shared key/value map and a pool of keyed InterLock objects,
 * through which one thread waits for a value that another thread supplies. A waiter gets the lock
 * with putLock or getLock and calls waitLock. The producer calls releaseLock with the key, which
 * stores the value and wakes waiters. Released locks are remembered, so a wait that begins after
 * the release returns at once.
 */
package com.lanmeren.dm.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DataContext {
	private static DataContext _context = null;
	static {
		_context = new DataContext();
	}
	public static synchronized DataContext getInstance() {
		return _context;
	}
	
	private DataContext() {
		_map = new HashMap<String, Object>();
		_lockPool = new HashMap<String, InterLock>();
		_queue = new ConcurrentLinkedQueue<Object>();
	}
	
	private Map<String, Object> _map = null;
	private Map<String, InterLock> _lockPool = null;
	private Queue<Object> _queue = null;
	/**
	 * Weak keys let locks drop out once nothing else holds them; the set synchronizes itself
	 * because waitLock and notifyLock hold only the lock's monitor.
	 */
	private final Set<InterLock> _released = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<InterLock, Boolean>()));
	
	public synchronized void put(String key, Object value) {
		_map.put(key, value);
	}
	
	public synchronized Object get(String key) {
		return _map.get(key);
	}
	
	// create an inter-lock with key
	public synchronized InterLock putLock(String key) {
		InterLock lock = new InterLock();
		_lockPool.put(key, lock);
		return lock;
	}
	
	public synchronized InterLock getLock(String key) {
		return _lockPool.get(key);
	}
	
	// notify the waiting threads with value
	public synchronized boolean releaseLock(String key, Object obj) {
		// Returns false when no lock is stored under the key, so each pooled lock is released by
		// key at most once; the value is set before notifyAll so woken waiters see it.
		InterLock lock = this._lockPool.remove(key);
		if (lock == null)
			return false;
		lock.setValue(obj);
		synchronized(lock) {
			_released.add(lock);
			lock.notifyAll();
		}
		return true;
	}
	
	/**
	 * Waits until the lock has been released or notified; returns at once if that already happened.
	 */
	public void waitLock(InterLock lock) throws InterruptedException {
		synchronized(lock) {
			while (!_released.contains(lock))
				lock.wait();
		}
	}
	
	/**
	 * Marks the lock released and wakes waiters without setting a value or removing the lock from
	 * the pool.
	 */
	public void notifyLock(InterLock lock) {
		synchronized(lock) {
			_released.add(lock);
			lock.notifyAll();
		}
	}
	
}
