// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Rows of one record type with a row cursor; field access reads and writes the current row.
 */
public interface JCoTable extends JCoRecord
{
	/** Adds an empty row at the end and moves the cursor to it. */
	void appendRow();

	JCoRecordMetaData getRecordMetaData();

	int getNumRows();

	int getNumColumns();

	/** Moves to the next row; false (cursor unchanged) on the last row. */
	boolean nextRow();

	void setRow(int row);

	void firstRow();
}
