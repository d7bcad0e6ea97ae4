/*
 * Holds an ordered list of key strings and bases its identity on them. toString joins the keys
 * with no separator, and equals, hashCode and compareTo all work on that joined string, so two
 * instances with the same keys in the same order are equal.
 */
package com.lanmeren.dm.core;

import java.io.Serializable;
import java.util.ArrayList;

public class DMKeyColumn implements Serializable
{
    // MEMBERS //////////////////////////////////////////////////////////////////////////
    private static final long serialVersionUID = -8045460795967561043L;

    private ArrayList<String> keys = null;

    // CONSTRUCTOR //////////////////////////////////////////////////////////////////////
    /**
     * DMKeyColumn constructor
     */
    public DMKeyColumn()
    {
        keys = new ArrayList<String>();
    }

    // PUBLIC METHODS ///////////////////////////////////////////////////////////////////
    public void addKey(String s)
    {
        keys.add(s);
    }

    /**
     * Inserts at index and shifts later keys to the right. index must be 0 to size(), while getKey
     * and setKey need 0 to size()-1; otherwise ArrayList throws IndexOutOfBoundsException.
     */
    public void addKey(int index, String s)
    {
        keys.add(index, s);
    }

    public String getKey(int index)
    {
        return keys.get(index);
    }

    public void setKey(int index, String s)
    {
        keys.set(index, s);
    }

    public int size()
    {
        return keys.size();
    }

    public String toString()
    {
        StringBuffer sbuf = new StringBuffer(256);

        for(int i = 0; i < keys.size(); i++)
        {
            sbuf.append(keys.get(i));
        }

        return sbuf.toString();
    }

    /**
     * Compares by the concatenated string; equals(Object) delegates here, so collections agree
     * with hashCode.
     */
    public boolean equals(DMKeyColumn obj)
    {
        return this.toString().equals(obj.toString());
    }

    /**
     * instanceof is false for null, so equals(null) returns false instead of throwing.
     */
    public boolean equals(Object obj)
    {
        return (obj instanceof DMKeyColumn) && equals((DMKeyColumn) obj);
    }

    /**
     * Orders by String.compareTo on the joined keys; a null argument throws NullPointerException.
     */
    public int compareTo(DMKeyColumn obj)
    {
        return this.toString().compareTo(obj.toString());
    }

    public int hashCode()
    {
        return this.toString().hashCode();
    }
}
