// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Field descriptions shared by record and parameter-list metadata; fields are addressed by
 * position.
 */
public interface JCoMetaData
{
	int getFieldCount();

	String getName(int index);

	String getDescription(int index);

	/** CHAR, NUM, INT, BCD, FLOAT, DATE, STRING, STRUCTURE or TABLE. */
	String getTypeAsString(int index);

	int getLength(int index);

	/** Name of the record type of a STRUCTURE or TABLE field; null for a plain field. */
	String getRecordTypeName(int index);

	/** Metadata of a STRUCTURE or TABLE field's record; null for a plain field. */
	JCoRecordMetaData getRecordMetaData(int index);
}
