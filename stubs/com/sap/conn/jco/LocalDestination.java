// Stand-in for SAP JCo (no registry serves it): destination of the local file-backed SAP system.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.Properties;

/**
 * A destination whose application server must be this machine; the system behind it is the
 * folder {@link LocalSystem} names.
 */
final class LocalDestination implements JCoDestination
{
	final String name;
	final Properties props;
	int sessions = 0;
	private LocalSystem system = null;
	private LocalRepository repository = null;

	LocalDestination(String name, Properties props)
	{
		this.name = name;
		this.props = props;
	}

	/** Logs on: the host must be this machine, the system folder must exist. */
	synchronized LocalSystem system() throws JCoException
	{
		if (system == null)
		{
			String host = props.getProperty(DestinationDataProvider.JCO_ASHOST).trim();
			if (!(host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("::1")))
				throw new JCoException("Connect to SAP gateway failed: partner '"
						+ host + ":sapgw" + props.getProperty(DestinationDataProvider.JCO_SYSNR, "") + "' not reached");
			system = LocalSystem.open();
		}
		return system;
	}

	public synchronized JCoRepository getRepository() throws JCoException
	{
		if (repository == null)
			repository = new LocalRepository(name, system());
		return repository;
	}

	public JCoAttributes getAttributes() throws JCoException
	{
		final LocalSystem sys = system();
		return new JCoAttributes()
		{
			@Override
			public String toString()
			{
				return "DEST:                  " + name + "\n"
						+ "OWN_HOST:              " + props.getProperty(DestinationDataProvider.JCO_ASHOST) + "\n"
						+ "SYSTNR:                " + props.getProperty(DestinationDataProvider.JCO_SYSNR, "") + "\n"
						+ "SYSTID:                " + props.getProperty(DestinationDataProvider.JCO_R3NAME, "") + "\n"
						+ "CLIENT:                " + props.getProperty(DestinationDataProvider.JCO_CLIENT, "") + "\n"
						+ "USER:                  " + props.getProperty(DestinationDataProvider.JCO_USER, "") + "\n"
						+ "LANGUAGE:              " + props.getProperty(DestinationDataProvider.JCO_LANG, "") + "\n"
						+ "PARTNER_CODEPAGE:      " + props.getProperty(DestinationDataProvider.JCO_CODEPAGE, "") + "\n"
						+ "PARTNER_HOST:          local system in " + sys.dir + "\n";
			}
		};
	}
}
