/*
 * Flattens a tree of maps, lists of maps and scalar leaves into a list of flat string maps, one
 * per output row. getMaxRecordCount must run on the root first. It writes a 1-based row number
 * under ROW_TOKEN into every map it reaches, which changes the input, and returns how many rows
 * are needed. dumpMapInDetail then creates that many rows and copies the leaves into them under
 * dotted keys. Each list element goes to the row its number names, and other values spread over
 * every row from a level onward.
 */
package com.lanmeren.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class JsonToDMrecord
{
	/**
	 * Each root call of getMaxRecordCount appends its final per-depth widths here, so repeated
	 * calls keep adding entries.
	 */
	private Stack<Integer> stackDeep = new Stack<Integer>();
	private final String ROW_TOKEN = "###ROW###"; 

	/**
	 * List depth for dumpMapInDetail, raised when it enters a list and lowered after, so a
	 * top-level value uses 1 and reaches every row.
	 */
	private int deep = 1;

	public int getMaxRecordCount(int deep, Stack<Integer> stack, Map<String, Object> m) 
	{
		boolean bFirstLevel = false;
		// A root call is recognised by a null stack with depth 0; an empty root yields 0 rows and
		// gets no row number.
		if(stack == null && deep == 0)
		{
			if(m.size() == 0)
				return 0;
			
			deep = 1;
			
			stack = new Stack<Integer>();
			stack.push(1);
			bFirstLevel = true;
		}
		
		// x is the product of every stack entry except the top one; e.g. stack [1,2,3] gives x =
		// 1*2 = 2.
		int x = 1;
		for(int n=0; n<stack.size()-1; n++) {
		  int nn = stack.get(n);
		  x *= nn;
		}

		// List children already got their number from the parent before the recursive call, so
		// this sets one only on the root (1) and on plain nested maps.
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

				// Index deep-1 holds the widest list seen at that depth: a new depth pushes this
				// list's size and a known depth keeps the larger one, so lists of 2 and then 3 at
				// the same depth leave 3.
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

				// Children get consecutive row numbers from x, so three children with x = 2 get 2,
				// 3 and 4.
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

		// Nested calls return x; only the root call turns the stack into a row count.
		if(!bFirstLevel)
			return x;
		
		stackDeep.addAll(stack);
		int n, count = 1;
		while(!stack.isEmpty()) {
			n = stack.pop();
			
			// Empty lists leave a width of 0, which is skipped so it cannot zero the product;
			// stack [1,0,3] gives 3. Popping leaves the stack empty.
			if(n == 0)
				continue;
			
			count *= n;
		}
		return count;
	}

	// dump table-referees of mapping record
	public void dumpMapInDetail(int count, List<Map<String, String>> records, Map<String, Object> m) 
	{
		// Row numbers index records from position 0, so any rows already in the list would receive
		// list data.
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
					
					// A child without a row number fails when it is unboxed, and a number above
					// the row count fails the lookup.
					Integer rowId = (Integer)lmc.get(ROW_TOKEN);
					Map<String, String> record = records.get(rowId-1);
		        				
					// All keys of this element and its nested values go into this one row.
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
				setData(deep, records, name, value.toString());
			}
		}
	}

	public int dumpListMap(int rowlevel, Map<String, String> record, String parent, Map<String, Object> m) 
	{
		int x = 0;
		// The map's own row number takes precedence over the caller's level, though setData on a
		// single row ignores the level.
		Integer level = (Integer)m.get(ROW_TOKEN);
		if(level == null)
			level = rowlevel;
		
		for (Map.Entry<String, Object> entry : m.entrySet()) 
		{
			String name = entry.getKey();
			Object value = entry.getValue();

			String key = parent;
			if ((name != null) && !name.equals("")) 
			{
				key += "." + name;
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
					// Elements of a nested list share this row and key prefix, so a later element
					// overwrites the same keys written by an earlier one.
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
		// Values are written from this map's row number to the end of records; e.g. number 3 over
		// 5 rows fills rows 3 to 5.
		Integer level = (Integer)m.get(ROW_TOKEN);
		if(level == null)
			level = rowlevel;
		
		for (Map.Entry<String, Object> entry : m.entrySet()) 
		{
			String name = entry.getKey();
			Object value = entry.getValue();

			String key = parent;
			if ((name != null) && !name.equals("")) 
			{
				// Keys are dotted paths: parent "a" and name "b" give "a.b", and an empty name
				// keeps the parent key.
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
			// A level of 1 or lower reaches every row, and a level above records.size() reaches
			// none.
			if(level <= i+1)
			{
				Map<String, String> mc = records.get(i);
				mc.put(name, value);
			}
		}
	}

	/**
	 * The level is ignored; the value goes into the given row and replaces any earlier value under
	 * that key.
	 */
	public void setData(int level, Map<String, String> recordMap, String name, String value) 
	{
		recordMap.put(name, value);
	}
}
