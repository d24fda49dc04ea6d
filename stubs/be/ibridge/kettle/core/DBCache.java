// Stand-in for Kettle 2.x (the host program), written from its callers:
// DBCache, the host's in-memory cache of field layouts.
package be.ibridge.kettle.core;

import java.util.Hashtable;

public class DBCache
{
	private static DBCache dbCache = new DBCache();

	private Hashtable cache = new Hashtable();

	private DBCache()
	{
	}

	public static DBCache getInstance()
	{
		return dbCache;
	}

	/**
	 * The cached row, or null.
	 */
	public Row get(DBCacheEntry entry)
	{
		return (Row) cache.get(entry);
	}

	public void put(DBCacheEntry entry, Row row)
	{
		cache.put(entry, row);
	}
}
