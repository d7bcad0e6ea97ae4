/*
 * Keeps process-wide static state: a string-keyed map of arbitrary values, a set of record
 * counters and a return code. Counters are raised through synchronized add methods that return the
 * new total. reset() zeroes the counters and return_code but leaves the map's entries in place.
 */
package com.lanmeren.dm.core;

import java.util.HashMap;
import java.util.Map;

public class DMContext 
{
    public static final String STR_DEBUG_KEY = "DEBUG";
    public static final String STR_PROFILE_KEY = "PROFILE";
    public static final String STR_SIMPLE_KEY = "SIMPLE";
    public static final String STR_STAT_KEY = "STAT";
    public static final String STR_PUSHDOWN_KEY = "PUSHDOWN";
    
    /**
     * Counters start at 0 and are public, so they can be read directly; the add methods below
     * update them under the class lock.
     */
    public static long record_read = 0;
    public static long record_insert = 0;
    public static long record_update = 0;
    public static long record_delete = 0;
    public static long record_error1 = 0;
    public static long record_error2 = 0;
    public static long record_error3 = 0;
    public static long return_code = 0;

    private static Map<String,Object> context = new HashMap<String,Object>();

    /**
     * Stores value under key and replaces any earlier value. HashMap accepts null keys and null
     * values.
     */
    public static void put(String key, Object value)
    {
        if (context.containsKey(key))
            context.remove(key);

        context.put(key, value);
    }

    public static Object get(String key)
    {
        return context.get(key);
    }

    /**
     * Adds r and returns the new total: addRecordRead(10) followed by addRecordRead(5) returns 15.
     * All seven add methods and reset lock the class, so their updates do not interleave.
     */
    public static synchronized long addRecordRead(long r)
    {
        record_read += r;
        return record_read;
    }

    public static synchronized long addRecordInsert(long r)
    {
        record_insert += r;
        return record_insert;
    }

    public static synchronized long addRecordUpdate(long r)
    {
        record_update += r;
        return record_update;
    }

    public static synchronized long addRecordDelete(long r)
    {
        record_delete += r;
        return record_delete;
    }

    public static synchronized long addRecordError1(long r)
    {
        record_error1 += r;
        return record_error1;
    }

    public static synchronized long addRecordError2(long r)
    {
        record_error2 += r;
        return record_error2;
    }

    public static synchronized long addRecordError3(long r)
    {
        record_error3 += r;
        return record_error3;
    }

    public synchronized static void reset() 
    {
    	record_read = 0;
        record_insert = 0;
        record_update = 0;
        record_delete = 0;
        record_error1 = 0;
        record_error2 = 0;
        record_error3 = 0;
        
        return_code = 0;
	}
}
