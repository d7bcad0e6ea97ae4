// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Supplies the logon properties of destinations by name.
 */
public interface DestinationDataProvider
{
	String JCO_ASHOST = "jco.client.ashost";
	String JCO_SYSNR = "jco.client.sysnr";
	String JCO_CLIENT = "jco.client.client";
	String JCO_USER = "jco.client.user";
	String JCO_PASSWD = "jco.client.passwd";
	String JCO_LANG = "jco.client.lang";
	String JCO_CODEPAGE = "jco.client.codepage";
	String JCO_R3NAME = "jco.client.r3name";

	/** Null for a destination this provider does not know. */
	Properties getDestinationProperties(String destinationName);
}
