// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco.ext;

/**
 * The one destination data provider of this JVM.
 */
public final class Environment
{
	private static DestinationDataProvider provider = null;

	private Environment()
	{
	}

	public static synchronized boolean isDestinationDataProviderRegistered()
	{
		return provider != null;
	}

	/** Only one provider may be registered at a time. */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider p)
	{
		if (provider != null)
			throw new IllegalStateException("A DestinationDataProvider is already registered");
		provider = p;
	}

	/** Removes the provider if it is the registered one; another one stays. */
	public static synchronized void unregisterDestinationDataProvider(DestinationDataProvider p)
	{
		if (provider == p)
			provider = null;
	}

	/** The registered provider or null (used by JCoDestinationManager). */
	public static synchronized DestinationDataProvider getDestinationDataProvider()
	{
		return provider;
	}
}
