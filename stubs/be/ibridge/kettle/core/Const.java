// Stand-in for Kettle 2.x (the host program), written from its callers:
// Const, a few constants and helpers shared by the host and the steps.
package be.ibridge.kettle.core;

import be.ibridge.kettle.core.database.DatabaseMeta;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class Const
{
	public static final String CR = "\n";

	/**
	 * Parses the trimmed text as a whole number; null or anything unreadable gives def.
	 */
	public static int toInt(String s, int def)
	{
		if (s == null) return def;
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * The connections of type SAP R/3 from a list of DatabaseMeta, in list order.
	 */
	public static ArrayList selectSAPR3Databases(ArrayList databases)
	{
		ArrayList sap = new ArrayList();
		for (int i = 0; i < databases.size(); i++)
		{
			DatabaseMeta dbm = (DatabaseMeta) databases.get(i);
			if (dbm.getDatabaseType() == DatabaseMeta.TYPE_DATABASE_SAPR3) sap.add(dbm);
		}
		return sap;
	}

	/**
	 * The first non-empty hardware address of this machine's network interfaces, as upper-case
	 * hex pairs joined by '-' (e.g. "02-42-AC-11-00-02"); "" when there is none.
	 */
	public static String getMACAddress()
	{
		try
		{
			Enumeration en = NetworkInterface.getNetworkInterfaces();
			while (en != null && en.hasMoreElements())
			{
				byte[] mac = ((NetworkInterface) en.nextElement()).getHardwareAddress();
				if (mac != null && mac.length > 0)
				{
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < mac.length; i++)
					{
						if (i > 0) sb.append('-');
						String hex = Integer.toHexString(mac[i] & 0xFF).toUpperCase();
						if (hex.length() < 2) sb.append('0');
						sb.append(hex);
					}
					return sb.toString();
				}
			}
		}
		catch (SocketException e)
		{
			// interfaces not readable: no address
		}
		return "";
	}
}
