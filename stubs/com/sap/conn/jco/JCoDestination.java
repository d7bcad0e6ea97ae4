// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * A configured SAP system; the first call that needs the system logs on to it.
 */
public interface JCoDestination
{
	JCoRepository getRepository() throws JCoException;

	JCoAttributes getAttributes() throws JCoException;
}
