// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Unchecked misuse of the data containers: unknown field, wrong type of field, bad conversion,
 * empty table.
 */
public class JCoRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public JCoRuntimeException(String message)
	{
		super(message);
	}
}
