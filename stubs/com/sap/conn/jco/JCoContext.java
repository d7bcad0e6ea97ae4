// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Stateful sessions: calls between begin and end on a destination share one session.
 */
public final class JCoContext
{
	private JCoContext()
	{
	}

	public static void begin(JCoDestination destination)
	{
		((LocalDestination) destination).sessions++;
	}

	/** Ends a session begun on the destination; without one it does nothing. */
	public static void end(JCoDestination destination) throws JCoException
	{
		LocalDestination d = (LocalDestination) destination;
		if (d.sessions > 0)
			d.sessions--;
	}
}
