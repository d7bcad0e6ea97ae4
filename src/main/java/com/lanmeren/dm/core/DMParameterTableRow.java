/*
 * Keeps one parameter-table row as an ordered list of DMParameterTableColumn objects, appended by
 * addColumn and read back by position.
 */
package com.lanmeren.dm.core;

import java.util.ArrayList;
import java.util.List;

public class DMParameterTableRow
{
    List<DMParameterTableColumn> columns = new ArrayList<DMParameterTableColumn> ();
    
    public void addColumn (int id, String name, String value)
    {
        DMParameterTableColumn c = new DMParameterTableColumn (id, name, value);
        columns.add (c);
    }

    public void addColumn (String id, String name, String value)
    {
        DMParameterTableColumn c = new DMParameterTableColumn (id, name, value);
        columns.add (c);
    }
    
    /**
     * Every getter here checks only the upper bound. An idx at or past size yields null, 0 or ""
     * instead of throwing, so a 0 id or empty value may mean a real column or a missing one. A
     * negative idx throws.
     */
    public DMParameterTableColumn getColumn (int idx)
    {
        if (idx >= columns.size ())
            return null;
        return columns.get (idx);
    }
    
    public int getColumnId (int idx)
    {
        if (idx >= columns.size ())
            return 0;
        return columns.get (idx).getId ();
    }
    
    public String getColumnName (int idx)
    {
        if (idx >= columns.size ())
            return "";
        return columns.get (idx).getName ();
    }
    
    public String getColumnValue (int idx)
    {
        if (idx >= columns.size ())
            return "";
        return columns.get (idx).getValue ();
    }
    
    public int size ()
    {
        return columns.size ();
    }
}
