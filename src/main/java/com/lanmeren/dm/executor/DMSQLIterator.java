/*
 * An Iterator of rows that must be opened before iterating and closed after.
 */
package com.lanmeren.dm.executor;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

public interface DMSQLIterator extends Iterator<DMSQLIndexable>, Closeable {
    public void open() throws IOException;
}
