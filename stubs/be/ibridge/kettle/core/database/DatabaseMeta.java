// Stand-in for Kettle 2.x (the host program), written from its callers:
// DatabaseMeta, one connection defined in a transformation.
package be.ibridge.kettle.core.database;

import java.util.Properties;

public class DatabaseMeta
{
	public static final int TYPE_DATABASE_SAPR3 = 16;

	private String name;
	private String type;
	private String hostname;
	private String username;
	private String password;
	// SAPClient, SAPSystemNumber, SAPLanguage, Debug ...
	private Properties attributes = new Properties();

	/**
	 * type "SAPR3" makes an SAP R/3 connection.
	 */
	public DatabaseMeta(String name, String type, String hostname, String username, String password)
	{
		this.name = name;
		this.type = type;
		this.hostname = hostname;
		this.username = username;
		this.password = password;
	}

	public String getName()
	{
		return name;
	}

	public String getHostname()
	{
		return hostname;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * TYPE_DATABASE_SAPR3 for an SAP R/3 connection, 0 for any other type.
	 */
	public int getDatabaseType()
	{
		// Every type but "SAPR3" gives 0 here, unlike Kettle, which has a code for each database
		// type.
		if ("SAPR3".equals(type)) return TYPE_DATABASE_SAPR3;
		return 0;
	}

	public Properties getAttributes()
	{
		return attributes;
	}
}
