/*
 * Sorts a list of string-valued row maps on several columns, each ascending or descending, and
 * removes rows whose key columns repeat an earlier row. sort stores the columns and direction
 * flags in fields, then passes this object to Arrays.sort as the comparator, so compare uses
 * whatever the latest sort call set.
 */
package com.lanmeren.dm.joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataStoreUtil implements Comparator<Map<String,String>>
{
	protected String[] sortedColumn = null;
	protected boolean[] sortedOrderFlag = null;
	protected int totalSortedColumn = 0;
	
	/**
	 * order must have at least as many entries as sortcols. A true flag sorts that column
	 * ascending. The input list is not reordered; a new list is returned.
	 */
	public List<Map<String,String>> sort(List<Map<String,String>> ds,String[] sortcols, boolean[] order)
	{
		totalSortedColumn = sortcols.length;
		sortedColumn = new String[sortcols.length];
		sortedOrderFlag = new boolean[sortcols.length];
		for(int i=0;i< sortcols.length;i++)
		{
			sortedColumn[i] = sortcols[i];
			sortedOrderFlag[i] = order[i];
		}
		List<Map<String,String>> newds = new ArrayList<Map<String,String>>();
		//1.convert dataStore to array
		Map<String,String>[] objtemplate = new Map[0];
		// Arrays.sort on objects is stable, so rows that compare equal keep their input order.
		Map<String,String>[] sortedArray = ds.toArray(objtemplate);
		
		//2.sort array
		Arrays.sort(sortedArray, this);
		
		//3.convert back to data store
		for(int i=0;i< sortedArray.length;i++)
		{
			newds.add(sortedArray[i]);
		}
		
		return newds;
	}
	
	/**
	 * Keeps the first row for each distinct key and drops later rows with the same key, preserving
	 * the input order.
	 */
	public List<Map<String,String>> distinct(List<Map<String,String>> ds, String[] keycols)
	{
		List<Map<String,String>> newds = new ArrayList<Map<String,String>>();
		
		Set<String> keyset = new HashSet<String>();
		
		for(int i=0;i< ds.size();i++)
		{
			Map<String,String> m = ds.get(i);
			
			String keystr = getKeyString(m, keycols);
			
			if(keyset.contains(keystr))
			{
				continue;
			}
			
			keyset.add(keystr);
			newds.add( ds.get(i));
		}
			
		return newds;
	}
	
	private String getKeyString(Map<String,String> m, String[] keycols)
	{
		StringBuffer sbuf = new StringBuffer();
		for(int i=0;i<keycols.length;i++)
		{
			// Each value gets its 1-based position as a prefix: keys [id, name] on {id=7, name=x}
			// give "1:72:x". A missing column appends "null".
			sbuf.append(i+1).append(":").append(m.get(keycols[i]));
		}
		
		return sbuf.toString();
	}
	
	@Override
	public int compare(Map<String,String> m1, Map<String,String> m2) {

		for(int i=0;i<this.totalSortedColumn;i++)
		{
			// Values are compared as strings, so "10" sorts before "9". Every row must hold a
			// non-null value for each sort column. For example, "b" against "a" gives r > 0, so
			// the result is 1 when ascending and -1 when descending; the first column that differs
			// decides.
			int r = m1.get(sortedColumn[i]).compareTo(m2.get(sortedColumn[i]) );
			if( r < 0)
			{
				if(this.sortedOrderFlag[i])
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
			else if( r > 0)
			{
				if(this.sortedOrderFlag[i])
				{
					return 1;
				}
				else
				{
					return -1;
				}
			}
			else
			{
				continue;
			}
				
		}
		
		return 0;
	}

}
