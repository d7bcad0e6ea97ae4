/*
 * Holds an ordered list of DMMapping entries together with an id, a name and a plugin uuid string.
 * The three strings default to empty, and mappings are looked up by list position.
 */
package com.lanmeren.dm.core;

import java.util.ArrayList;
import java.util.List;

public class DMMappingRule
{
    public List<DMMapping> mappings = new ArrayList<>();
    public String id = "";
    public String name = "";
    public String pluguuid = "";

    public DMMappingRule()
    {
    }

    public DMMappingRule(String id, String name)
    {
    	this.id = id;
        this.name = name;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id) 
    {
		this.id = id;
	}
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
    	this.name = name;
    }
    
    public String getPluginUuid()
    {
    	return this.pluguuid;
    }
    
	public void setPluginUuid(String uuid) 
    {
		this.pluguuid = uuid;
	}
	
    public void addMapping(DMMapping m)
    {
        mappings.add(m);
    }
    
    /**
     * The new mapping's id is the current list size, so three calls on an empty rule give ids 0, 1
     * and 2, matching their positions.
     */
    public void addMapping(int inputcol)
    {
    	DMMapping m = new DMMapping(mappings.size(), inputcol);
        mappings.add(m);
    }
    
    public DMMapping getMapping(int index)
    {
    	if (index >= mappings.size())
    		return null;
        
        return mappings.get(index);
    }
    
    /**
     * Returns -1 for an index past the end, the same value as a mapping whose input column was
     * never set. A negative index still throws from ArrayList.
     */
    public int getInputColumn(int index)
    {
    	if (index >= mappings.size())
    		return -1;
        
        DMMapping m = mappings.get(index);
        return m.getInputCol();
    }
}
