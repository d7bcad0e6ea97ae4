/*
 * Wraps one text line split on commas. Fields are read by 1-based position, and the keys are the
 * integers 1 to n. `get(String)` always returns null.
 */
package com.lanmeren.dm.executor;

import java.util.LinkedList;
import java.util.List;

class DMSQLFileIndexable implements DMSQLIndexable {

    String[] line;
    List<Object> keys;

    public DMSQLFileIndexable(String string) {
        // `split` drops trailing empty fields, so "a,b,," gives two fields.
        line = string.split(",");
        keys = new LinkedList<Object>();
        for (int i = 1; i <= line.length; i++)
            keys.add(i);
    }

    @Override
    public Object get(int index) {
        return line[index - 1];
    }

    @Override
    public Object get(String key) {
        return null;
    }

    @Override
    public List<Object> getKeys() {
        return keys;
    }

}
