package com.lanmeren.sap.core;

/**
 * Logon data of one SAP system: application server host, client, system number, language,
 * codepage, user and password. Language and codepage may be null, leaving the user's defaults.
 */
public class SapSystem
{
	String name;
	String host;
	String client;
	String systemNumber;
	String language;
	String codepage;
	String user;
	String password;

	public SapSystem(String name, String host, String client, String systemNumber, String user, String password)
	{
		this(name, host, client, systemNumber, null, null, user, password);
	}

	public SapSystem(String name, String host, String client, String systemNumber, String language,
			String codepage, String user, String password)
	{
		this.name = name;
		this.host = host;
		this.client = client;
		this.systemNumber = systemNumber;
		this.language = language;
		this.codepage = codepage;
		this.user = user;
		this.password = password;
	}
}
