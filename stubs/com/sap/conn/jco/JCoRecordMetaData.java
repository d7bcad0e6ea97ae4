// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Layout of a structure or table row.
 */
public interface JCoRecordMetaData extends JCoMetaData
{
	/** Bytes the field takes in a Unicode system. */
	int getUnicodeByteLength(int index);

	/** Sum of the field lengths. */
	int getRecordLength();
}
