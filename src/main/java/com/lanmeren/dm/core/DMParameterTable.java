/*
 * Holds one named, typed parameter table: header strings and ordered DMParameterTableRow rows,
 * plus a flag and a name for an optional datastore. Callers fill it through addHeader and addRow
 * and read it back by index. getHeader hands out the live header list.
 */
package com.lanmeren.dm.core;

import java.util.ArrayList;
import java.util.List;

public class DMParameterTable
{
    public String name = "";
    public String type = "";
    public boolean bUseDatastore = false;
    public String datastoreName = "";
    List<String> header = new ArrayList<String> ();
    List<DMParameterTableRow> row = new ArrayList<DMParameterTableRow> ();
    
    public DMParameterTable (String name, String type, String bUseDS, String dsName)
    {
        this.name = name;
        this.type = type;
        this.datastoreName = dsName;
        // Only a case-insensitive "true" turns the flag on; null, "yes" or "1" leave it false.
        if (bUseDS != null && bUseDS.equalsIgnoreCase ("true")) {
            bUseDatastore = true;
        }
    }
    
    public String getName ()
    {
        return name;
    }
    
    public String getType ()
    {
        return type;
    }
    
    public boolean getUseDataStore ()
    {
        return bUseDatastore;
    }
    
    public String getDataStoreName ()
    {
        return datastoreName;
    }

    public void addRow (DMParameterTableRow r)
    {
        row.add (r);
    }
    
    /**
     * An index at or past the end gives null rather than an exception, e.g. idx 3 on a 3-row
     * table; a negative index still throws from List.get.
     */
    public DMParameterTableRow getRow (int idx)
    {
        if (idx >= row.size ())
            return null;
        return row.get (idx);
    }
    
    public int getRowSize ()
    {
        return row.size ();
    }
    
    public List<String> getHeader ()
    {
        return header;
    }
    
    public void addHeader (String s)
    {
        header.add (s);
    }
}
