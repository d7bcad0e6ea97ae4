/*
 * Performs the same flattening as JsonToDMrecord, numbering the rows with getMaxRecordCount first
 * and then filling them with dumpMapInDetail. Key naming differs in two ways. A root key "$"
 * counts as an empty name. While the parent path is empty, a child name is used bare and gets no
 * leading dot, so the contents of "$" become top-level columns.
 */
package com.lanmeren.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

 public class JsonToDMrecordMapper
{
	/**
	 * Each root call of getMaxRecordCount appends its final per-depth widths here, and the entries
	 * build up over repeated calls.
	 */
	private Stack<Integer> stackDeep = new Stack<Integer>();
	private final String ROW_TOKEN = "###ROW###"; 

	/**
	 * List depth used by dumpMapInDetail, raised on entering a list and lowered after; top-level
	 * values use 1, which reaches every row.
	 */
	private int deep = 1;

	public int getMaxRecordCount(int deep, Stack<Integer> stack, Map<String, Object> m) 
	{
		boolean bFirstLevel = false;
		// A null stack with depth 0 marks the root call; an empty root returns 0 rows and is left
		// without a row number.
		if(stack == null && deep == 0)
		{
			if(m.size() == 0)
				return 0;
			
			deep = 1;
			
			stack = new Stack<Integer>();
			stack.push(1);
			bFirstLevel = true;
		}
		
		// x multiplies all stack entries below the top; e.g. stack [1,2,3] gives x = 2.
		int x = 1;
		for(int n=0; n<stack.size()-1; n++) {
		  int nn = stack.get(n);
		  x *= nn;
		}

		// List children got their number from the parent before the recursive call, so this only
		// numbers the root (as 1) and plain nested maps.
		if(!m.containsKey(ROW_TOKEN))
		{
		   m.put(ROW_TOKEN, new Integer(x));
		}

		for (Map.Entry<String, Object> entry : m.entrySet()) 
		{
			String name = entry.getKey();
			Object value = entry.getValue();

			if ((value != null) && (value instanceof List)) 
			{
				List<Map<String, Object>> lm = (List<Map<String, Object>>) value;
				deep++;

				// Index deep-1 keeps the widest list seen at that depth: the first list there
				// pushes its size and later ones raise it only if longer.
				if(stack.size() < deep)
				   stack.push(lm.size());
				else
				{			
					if(stack.size() >= deep)
					{
						Integer n = stack.get(deep-1);
						if(n >= lm.size())
							stack.set(deep-1, n);
						else
							stack.set(deep-1, lm.size());
					}			
				}

				// Children get consecutive row numbers from x: with x = 2, three children get 2, 3
				// and 4.
				int point = x;
				for (int i = 0; i < lm.size(); i++) 
				{
					Map<String, Object> mc = lm.get(i);
					mc.put(ROW_TOKEN, new Integer(point));
					getMaxRecordCount(deep, stack, mc);
					point++;
				}

				deep--;
			}
			else if ((value != null) && (value instanceof Map)) 
			{
				Map<String, Object> mc = (Map<String, Object>) value;
	
				if(mc.size() > 0)
					getMaxRecordCount(deep, stack, mc);
			}
		}

		// Only the root call turns the stack into a row count; nested calls return x.
		if(!bFirstLevel)
			return x;
		
		stackDeep.addAll(stack);
		int n, count = 1;
		while(!stack.isEmpty()) {
			n = stack.pop();
			
			// Zero widths from empty lists are skipped so the product cannot become 0; [1,0,3]
			// gives 3, and the stack ends empty.
			if(n == 0)
				continue;
			
			count *= n;
		}
		return count;
	}

	// dump table-referees of mapping record
	public void dumpMapInDetail(int count, List<Map<String, String>> records, Map<String, Object> m) 
	{
		for(int row=0; row<count; row++)
		{
			 Map<String, String> mc = new LinkedHashMap<String, String>();
			 records.add(mc);
		}

		Integer level = (Integer)m.get(ROW_TOKEN);
	
		for (Map.Entry<String, Object> entry : m.entrySet()) 
		{
			String name = entry.getKey();
			Object value = entry.getValue();

			// With "$" renamed to an empty name, its children carry no prefix: "$" holding {id:5}
			// yields column "id", not "$.id". A scalar under "$" is stored under the key "".
			if("$".equals(name))
				name = "";
			
			if (value == null) 
			{                                             
				setData(deep, records, name, "null");
			}
			else if (value instanceof List) 
			{
				deep++;

				List<Map<String, Object>> lm = (List<Map<String, Object>>) value;
				for (int i = 0; i < lm.size(); i++) 
				{
					Map<String, Object> lmc = lm.get(i);				
					
					// The row number set by getMaxRecordCount picks the row; a missing number
					// fails when unboxed.
					Integer rowId = (Integer)lmc.get(ROW_TOKEN);
					Map<String, String> record = records.get(rowId-1);
		        				
					dumpListMap(deep, record, name, lmc);
				}
				deep--;
			}
			else if (value instanceof Map) 
			{
				dumpMap(deep, records, name, (Map<String, Object>) value);
			}
			else if(!ROW_TOKEN.equals(name))
			{
				// The row number is an Integer, so it ends up here and is skipped.
				setData(deep, records, name, value.toString());
			}
		}
	}

	public int dumpListMap(int rowlevel, Map<String, String> record, String parent, Map<String, Object> m) 
	{
		int x = 0;
		Integer level = (Integer)m.get(ROW_TOKEN);
		if(level == null)
			level = rowlevel;
		
		for (Map.Entry<String, Object> entry : m.entrySet()) 
		{
			String name = entry.getKey();
			Object value = entry.getValue();

			String key = parent;
			// With an empty parent the name alone is the key; if the name is empty as well, the
			// key stays "".
			if(parent.equals(""))
			{
				if((name != null) && !name.equals(""))
					key = name;
			}
			else
			{
				if ((name != null) && !name.equals("")) 
				{
					key += "." + name;
				}
			}
						
			if (value == null) 
			{
				setData(level.intValue(), record, key, "null");
			}
			else if (value instanceof List) 
			{
				List<Map<String, Object>> lm = (List<Map<String, Object>>) value;
				
				int count = lm.size();
				for (int i = 0; i < count; i++) 
				{
					Map<String, Object> lmc = lm.get(i);				
					// Elements of a nested list all write into this one row under the same prefix,
					// so later elements overwrite earlier ones.
					dumpListMap(level, record, key, lmc);
				}
			}
			else if (value instanceof Map) 
			{
				dumpListMap(level, record, key, (Map<String, Object>) value);
			}
			else if(!ROW_TOKEN.equals(name))
			{
				setData(level.intValue(), record, key, value.toString());
			}
		}
		return x;
	}

	public int dumpMap(int rowlevel, List<Map<String, String>> records, String parent, Map<String, Object> m) 
	{
		int x = 0;
		// The map's own row number sets the first row written, falling back to the caller's level.
		Integer level = (Integer)m.get(ROW_TOKEN);
		if(level == null)
			level = rowlevel;
		
		for (Map.Entry<String, Object> entry : m.entrySet()) 
		{
			String name = entry.getKey();
			Object value = entry.getValue();

			String key = parent;
			if(parent.equals(""))
			{
				if((name != null) && !name.equals(""))
					key = name;
			}
			else
			{
				if ((name != null) && !name.equals(""))
					key += "." + name;
			}
			
			if (value == null) 
			{
				setData(level.intValue(), records, key, "null");
			}
			else if (value instanceof List) 
			{
				List<Map<String, Object>> lm = (List<Map<String, Object>>) value;
				
				int count = lm.size();
				for (int i = 0; i < count; i++) 
				{
					Map<String, Object> lmc = lm.get(i);
					dumpMap(level, records, key, lmc);
				}
			}
			else if (value instanceof Map) 
			{
				dumpMap(level, records, key, (Map<String, Object>) value);
			}
			else if(!ROW_TOKEN.equals(name))
			{
				// Values reach every row from the level onward; e.g. level 3 over 5 rows fills
				// rows 3 to 5.
				setData(level.intValue(), records, key, value.toString());
			}
		}
		return x;
	}

	// sets the value in every record from the 1-based level onward
	public void setData(int level, List<Map<String, String>> records, String name, String value) 
	{
      		for(int i=0;i<records.size();i++)
		{
			// Levels of 1 or lower reach every row; a level above the row count reaches none.
			if(level <= i+1)
			{
				Map<String, String> mc = records.get(i);
				mc.put(name, value);
			}
		}
	}

	/**
	 * The level is ignored; the value goes into this row and replaces any earlier value under that
	 * key.
	 */
	public void setData(int level, Map<String, String> recordMap, String name, String value) 
	{
		recordMap.put(name, value);
	}
}
