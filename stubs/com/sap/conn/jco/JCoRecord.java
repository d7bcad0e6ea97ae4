// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Named fields holding values; a table's fields are those of its current row. Unknown names
 * raise {@link JCoRuntimeException}.
 */
public interface JCoRecord
{
	void setValue(String name, String value);

	void setValue(String name, int value);

	Object getValue(String name);

	Object getValue(int index);

	/** The value as text; a DATE reads yyyy-MM-dd, an unset value "". */
	String getString(String name);
}
