// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Checked failure of a call into the SAP system: communication, logon, unknown function or
 * destination, or an ABAP exception (see {@link AbapException}).
 */
public class JCoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public static final int JCO_ERROR_COMMUNICATION = 102;
	public static final int JCO_ERROR_ABAP_EXCEPTION = 123;
	public static final int JCO_ERROR_FUNCTION_NOT_FOUND = 125;
	public static final int JCO_ERROR_CONFIGURATION = 136;
	public static final int JCO_ERROR_DESTINATION_DATA_INVALID = 152;

	private final int group;
	private final String key;

	public JCoException(int group, String key, String message)
	{
		super(message);
		this.group = group;
		this.key = key;
	}

	public int getGroup()
	{
		return group;
	}

	public String getKey()
	{
		return key;
	}
}
