/*
 * Value holder whose monitor DataContext waits and notifies on between threads.
 */
package com.lanmeren.dm.core;

public class InterLock {
	private Object value = null;

	public synchronized void setValue(Object o) {
		value = o;
	}

	public synchronized Object getValue() {
		return value;
	}
}
