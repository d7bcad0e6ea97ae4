// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * One call of a function module: parameter values in, results out after execute.
 */
public interface JCoFunction
{
	/** Runs the function in the SAP system behind the destination. */
	void execute(JCoDestination destination) throws JCoException;

	/** Null when the function has no import parameters. */
	JCoParameterList getImportParameterList();

	/** Null when the function has no export parameters. */
	JCoParameterList getExportParameterList();

	/** Null when the function has no table parameters. */
	JCoParameterList getTableParameterList();

	JCoFunctionTemplate getFunctionTemplate();

	/** The ABAP exception of that key the function declares, null when it declares none. */
	AbapException getException(String key);
}
