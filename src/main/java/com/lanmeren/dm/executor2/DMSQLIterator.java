/*
 * Iterates DMSQLIndexable items, adding an explicit open step and Closeable cleanup.
 */
package com.lanmeren.dm.executor2;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

public interface DMSQLIterator extends Iterator<DMSQLIndexable>, Closeable {
	public void open() throws IOException;
	
}
