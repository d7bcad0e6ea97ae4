// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Checked failure of a call into the SAP system: communication, logon, unknown function or
 * destination, or an ABAP exception (see {@link AbapException}).
 */
public class JCoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JCoException(String message)
	{
		super(message);
	}
}
