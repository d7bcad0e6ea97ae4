// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Unchecked misuse of the data containers: unknown field, wrong type of field, bad conversion,
 * empty table.
 */
public class JCoRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public static final int JCO_ERROR_FIELD_NOT_FOUND = 103;
	public static final int JCO_ERROR_CONVERSION = 122;
	public static final int JCO_ERROR_ILLEGAL_ARGUMENT = 127;

	private final int group;

	public JCoRuntimeException(int group, String message)
	{
		super(message);
		this.group = group;
	}

	public int getGroup()
	{
		return group;
	}
}
