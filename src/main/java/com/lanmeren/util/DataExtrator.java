package com.lanmeren.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * Row source that can be iterated as a sequence of <code>Map</code> rows.
 *
 */

public abstract class DataExtrator implements Iterable<Map<String, Object>> {

    /**
     * Read content of current row to a <code>Map</code>.
     * @return contains content of current row, or <code>null</code> when no row is left
     * @throws IOException any I/O issue
     */
    public abstract Map<String, Object> readRow()  throws IOException;    
	
	/**
	 * to close any I/O resources underline
	 * @throws IOException any I/O issue
	 */
	public abstract void close() throws IOException; 

    /**
     * Created once and reused, so every loop over this object shares one cursor over the
     * underlying rows.
     */
    Iterator<Map<String, Object>> it;

    /*
     *  hasNext() reads the next row; next() returns the row read by the last hasNext()
     */
    public Iterator<Map<String, Object>> iterator() {
        if(it == null)
            it = new Iterator<Map<String, Object>>() {
            	
                Map<String, Object> next;
            	
                // Every call consumes a row. Calling hasNext twice without next skips a row, so
                // callers must alternate the two.
                public boolean hasNext() {
                    try {
						next = readRow();
					} catch (IOException e) {
						next = null;
						e.printStackTrace();
					}
                    return next != null;
                }

                public Map<String, Object> next() {
                    return next;
                }

                // Does nothing; rows cannot be removed through the iterator.
                public void remove() {
                }
            };
        return it;
    }
}
