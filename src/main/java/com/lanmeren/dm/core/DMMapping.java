/*
 * Pairs an id with an input column index; both are -1 when not set.
 */
package com.lanmeren.dm.core;

public class DMMapping
{
    public int id = -1;
    public int inputcol = -1;
    
    public DMMapping(int id, int inputcol)
    {
        this.id = id;
        this.inputcol = inputcol;
    }
    
    /**
     * Parses both strings as decimal ints, and null or "" gives -1. Text that fails to parse also
     * leaves -1, because the empty catch keeps the field initializer: ("3", "x") gives id 3 and
     * inputcol -1.
     */
    public DMMapping(String id, String inputcol)
    {
        if ((id != null) && !(id.equals("")) )
        {
            try
            { 
                this.id = Integer.parseInt(id);
            }
            catch (NumberFormatException e)
            {
            }
        }
        else
            this.id = -1;
        
        if ((inputcol != null) && !(inputcol.equals("")) )
        {
            try
            { 
                this.inputcol = Integer.parseInt(inputcol);
            }
            catch (NumberFormatException e)
            {
            }
        }
        else
            this.inputcol = -1;
    }
    
    public int getId()
    {
        return id;
    }
    
    public int getInputCol()
    {
        return inputcol;
    }
}
