// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * An exception raised by the ABAP function itself; its key is one the function declares. Without
 * a message text the message is the key.
 */
public class AbapException extends JCoException
{
	private static final long serialVersionUID = 1L;

	public AbapException(String key, String message)
	{
		super(JCO_ERROR_ABAP_EXCEPTION, key, message == null ? key : message);
	}
}
