// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Function and record metadata of one SAP system.
 */
public interface JCoRepository
{
	/** A new call of the function; an unknown function raises JCoException. */
	JCoFunction getFunction(String name) throws JCoException;

	JCoFunctionTemplate getFunctionTemplate(String name) throws JCoException;

	/** Layout of a table or structure; an unknown one raises JCoException. */
	JCoRecordMetaData getRecordMetaData(String name) throws JCoException;

	String getName();

	boolean isUnicode();

	/** Functions looked up so far. */
	String[] getCachedFunctionTemplateNames();

	/** Record types looked up so far, directly or as a parameter's type. */
	String[] getCachedRecordMetaDataNames();
}
