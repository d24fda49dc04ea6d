// Stand-in for Kettle 2.x (the host program), written from its callers:
// DBCacheEntry, the key of a DBCache entry (connection name and query text).
package be.ibridge.kettle.core;

public class DBCacheEntry
{
	private String dbname;
	private String sql;

	public DBCacheEntry(String dbname, String sql)
	{
		this.dbname = dbname;
		this.sql = sql;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof DBCacheEntry)) return false;
		DBCacheEntry e = (DBCacheEntry) o;
		return (dbname == null ? e.dbname == null : dbname.equals(e.dbname))
			&& (sql == null ? e.sql == null : sql.equals(e.sql));
	}

	public int hashCode()
	{
		return (dbname == null ? 0 : dbname.hashCode()) * 31 + (sql == null ? 0 : sql.hashCode());
	}
}
