// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Interface of a function module; each list is null when the function has no such parameters.
 */
public interface JCoFunctionTemplate
{
	JCoListMetaData getImportParameterList();

	JCoListMetaData getExportParameterList();

	JCoListMetaData getTableParameterList();
}
