package com.lanmeren.sap.core;

import com.sap.conn.jco.JCoTable;

/**
 * Reads a JCo table row by row from its first row: get reads a field of the current row as
 * text, next moves to the following row.
 */
public class TableAdapterReader
{
	private final JCoTable table;

	public TableAdapterReader(JCoTable table)
	{
		this.table = table;
		table.firstRow();
	}

	public int size()
	{
		return table.getNumRows();
	}

	public String get(String name)
	{
		return table.getString(name);
	}

	/**
	 * On the last row the cursor stays where it is.
	 */
	public void next()
	{
		table.nextRow();
	}
}
