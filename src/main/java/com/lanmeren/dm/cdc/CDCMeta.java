/*
 * Keeps an ordered list of page file names with a size for each, held in two parallel lists that
 * serialize with the object.
 */
package com.lanmeren.dm.cdc;

import java.io.Serializable;
import java.util.ArrayList;

public class CDCMeta
implements Serializable
{
	private static final long serialVersionUID = -5394297916319815988L;
	ArrayList<String> pageFileList = null;
	ArrayList<Integer> pageSizeList = null;
	
	public CDCMeta()
	{
		pageFileList = new ArrayList<String>();
		pageSizeList = new ArrayList<Integer>();
	}
	
	public int size()
	{
		return pageFileList.size();
	}
	
	/**
	 * Both lists always change together, so index i pairs a file with its size; an index out of
	 * range throws IndexOutOfBoundsException in the getters and setPageFile.
	 */
	public void addPageFile(String file, int size)
	{
		pageFileList.add(file);
		pageSizeList.add(new Integer(size));
	}
	
	public String getPageFile(int index)
	{
		return pageFileList.get(index);
	}

	public void setPageFile(int index, String file, int size)
	{
		pageFileList.set(index, file);
		pageSizeList.set(index, new Integer(size));
	}

	public int getPageSize(int index)
	{
		return pageSizeList.get(index).intValue();
	}
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("Total files = "+size()+"\n");
		for (int i=0; i<size(); i++)
		{
			sbuf.append(pageFileList.get(i));
			sbuf.append(", size=");
			sbuf.append(pageSizeList.get(i));
			sbuf.append("\n");
		}
		return sbuf.toString();
	}
	
}
