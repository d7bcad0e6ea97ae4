package com.lanmeren.dm.executor;

import java.util.List;

/**
 * Read access to one row's values by position or key, plus its keys.
 */
public interface DMSQLIndexable {
    public Object get(int index);
    public Object get(String key);
    public List<Object> getKeys();
    
}
