// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * A function's import, export or table parameters.
 */
public interface JCoParameterList extends JCoRecord
{
	JCoTable getTable(String name);

	JCoStructure getStructure(String name);

	/** An inactive export parameter is not filled by the call. */
	void setActive(String name, boolean active);
}
