// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * An exception raised by the ABAP function itself; its message is the key the function declares
 * for it.
 */
public class AbapException extends JCoException
{
	private static final long serialVersionUID = 1L;

	public AbapException(String key)
	{
		super(key);
	}
}
