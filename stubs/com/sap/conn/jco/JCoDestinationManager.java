// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

/**
 * Looks destinations up in the registered {@link DestinationDataProvider}.
 */
public final class JCoDestinationManager
{
	private JCoDestinationManager()
	{
	}

	public static JCoDestination getDestination(String name) throws JCoException
	{
		DestinationDataProvider provider = Environment.getDestinationDataProvider();
		if (provider == null)
			throw new JCoException("No DestinationDataProvider is registered, so destination " + name + " cannot be found");
		Properties props = provider.getDestinationProperties(name);
		if (props == null)
			throw new JCoException("Destination " + name + " does not exist");
		if (props.getProperty(DestinationDataProvider.JCO_ASHOST) == null)
			throw new JCoException("Destination " + name + " has no " + DestinationDataProvider.JCO_ASHOST);
		return new LocalDestination(name, props);
	}
}
