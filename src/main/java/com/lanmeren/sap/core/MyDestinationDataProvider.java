package com.lanmeren.sap.core;

import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.Properties;

/**
 * Serves the logon data of one SapSystem as the destination SAP_SERVER; other destination names
 * are unknown to it.
 */
public class MyDestinationDataProvider implements DestinationDataProvider
{
	private final SapSystem system;

	public MyDestinationDataProvider(SapSystem system)
	{
		this.system = system;
	}

	/**
	 * Null values are left out, so JCo applies its own defaults for them.
	 */
	public Properties getDestinationProperties(String destinationName)
	{
		if (!Connection.SAP_SERVER.equals(destinationName))
			return null;

		Properties p = new Properties();
		put(p, DestinationDataProvider.JCO_R3NAME, system.name);
		put(p, DestinationDataProvider.JCO_ASHOST, system.host);
		put(p, DestinationDataProvider.JCO_CLIENT, system.client);
		put(p, DestinationDataProvider.JCO_SYSNR, system.systemNumber);
		put(p, DestinationDataProvider.JCO_LANG, system.language);
		put(p, DestinationDataProvider.JCO_CODEPAGE, system.codepage);
		put(p, DestinationDataProvider.JCO_USER, system.user);
		put(p, DestinationDataProvider.JCO_PASSWD, system.password);
		return p;
	}

	private static void put(Properties p, String key, String value)
	{
		if (value != null)
			p.setProperty(key, value);
	}
}
