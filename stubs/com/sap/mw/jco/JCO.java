/*
 * Stand-in for SAP's Java connector JCo 2 (com.sap.mw.jco.JCO), written from its callers (the BAPI
 * step classes and the kernel). Only the members they use are here. The client does not talk to a
 * remote SAP server: it connects only to this machine (localhost or a loopback address) and runs
 * the function modules in the in-process stand-in SAP system (StandInSapSystem, an embedded H2
 * database seeded from sapsystem.sql).
 *
 * Values: char-like types (CHAR, NUM, DATE "yyyyMMdd", TIME "HHmmss", STRING) are held as String,
 * BCD as BigDecimal, FLOAT as Double, INT/INT1/INT2 as Long, BYTE/XSTRING as byte[]; a structure
 * field holds a Structure, a table field a Table. setValue(...) converts into the field's type.
 */
package com.sap.mw.jco;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class JCO
{
	public static final int TYPE_CHAR      = 0;
	public static final int TYPE_DATE      = 1;
	public static final int TYPE_BCD       = 2;
	public static final int TYPE_TIME      = 3;
	public static final int TYPE_BYTE      = 4;
	public static final int TYPE_NUM       = 6;
	public static final int TYPE_FLOAT     = 7;
	public static final int TYPE_INT       = 8;
	public static final int TYPE_INT2      = 9;
	public static final int TYPE_INT1      = 10;
	public static final int TYPE_STRUCTURE = 17;
	public static final int TYPE_STRING    = 29;
	public static final int TYPE_XSTRING   = 30;
	public static final int TYPE_TABLE     = 99;

	JCO()
	{
	}

	/**
	 * Creates a client with the logon settings; nothing is contacted before connect().
	 */
	public static Client createClient(String client, String user, String passwd, String language,
			String host, String systemNumber)
	{
		return new Client(client, user, passwd, language, host, systemNumber);
	}

	// ------------------------------------------------------------------------------------------
	// conversions shared by the records (and the stand-in SAP system)
	// ------------------------------------------------------------------------------------------

	static String typeAsString(int type)
	{
		switch (type)
		{
			case TYPE_CHAR:      return "CHAR";
			case TYPE_DATE:      return "DATE";
			case TYPE_BCD:       return "BCD";
			case TYPE_TIME:      return "TIME";
			case TYPE_BYTE:      return "BYTE";
			case TYPE_NUM:       return "NUM";
			case TYPE_FLOAT:     return "FLOAT";
			case TYPE_INT:       return "INT";
			case TYPE_INT2:      return "INT2";
			case TYPE_INT1:      return "INT1";
			case TYPE_STRUCTURE: return "STRUCTURE";
			case TYPE_STRING:    return "STRING";
			case TYPE_XSTRING:   return "XSTRING";
			case TYPE_TABLE:     return "TABLE";
			default:             return "UNKNOWN";
		}
	}

	/** the value an empty field of this type holds */
	static Object initialValue(int type, int length, int decimals)
	{
		switch (type)
		{
			case TYPE_DATE:  return "00000000";
			case TYPE_TIME:  return "000000";
			case TYPE_NUM:
			{
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < length; i++)
					sb.append('0');
				return sb.toString();
			}
			case TYPE_BCD:   return BigDecimal.ZERO.setScale(decimals);
			case TYPE_FLOAT: return Double.valueOf(0d);
			case TYPE_INT:
			case TYPE_INT1:
			case TYPE_INT2:  return Long.valueOf(0L);
			case TYPE_BYTE:  return new byte[length];
			case TYPE_XSTRING: return new byte[0];
			case TYPE_STRUCTURE:
			case TYPE_TABLE: return null;
			default:         return "";
		}
	}

	/** converts value into a field of the given type */
	static Object toFieldType(Object value, int type, int length, int decimals)
	{
		if (value == null)
			return initialValue(type, length, decimals);

		switch (type)
		{
			case TYPE_CHAR:
			{
				String s = asString(value);
				// a CHAR field holds at most its length
				if (length > 0 && s.length() > length)
					s = s.substring(0, length);
				return s;
			}
			// DATE and TIME values stay strings here, also through getValue; JCo 2 gives a
			// java.util.Date for such fields.
			case TYPE_DATE:
				if (value instanceof java.util.Date)
					return new SimpleDateFormat("yyyyMMdd").format((java.util.Date)value);
				return asString(value);
			case TYPE_TIME:
				if (value instanceof java.util.Date)
					return new SimpleDateFormat("HHmmss").format((java.util.Date)value);
				return asString(value);
			case TYPE_NUM:
			case TYPE_STRING:
				return asString(value);
			case TYPE_BCD:
				return toBigDecimal(value).setScale(decimals, RoundingMode.HALF_UP);
			case TYPE_FLOAT:
				return Double.valueOf(toDouble(value));
			case TYPE_INT:
			case TYPE_INT1:
			case TYPE_INT2:
				return Long.valueOf(toLong(value));
			case TYPE_BYTE:
			case TYPE_XSTRING:
				if (value instanceof byte[])
					return value;
				if (value instanceof Number)
				{
					// big-endian into the field's bytes
					long l = toLong(value);
					byte[] b = new byte[type == TYPE_BYTE ? length : 8];
					for (int i = b.length - 1; i >= 0; i--)
					{
						b[i] = (byte)(l & 0xFF);
						l >>= 8;
					}
					return b;
				}
				return fromHex(asString(value));
			default:
				// structure and table fields take a record of their kind
				if (type == TYPE_STRUCTURE && value instanceof Structure)
					return value;
				if (type == TYPE_TABLE && value instanceof Table)
					return value;
				throw new ConversionException("Cannot convert "+value.getClass().getName()+" into a field of type "+typeAsString(type));
		}
	}

	static String asString(Object value)
	{
		if (value == null)
			return "";
		if (value instanceof String)
			return (String)value;
		if (value instanceof BigDecimal)
			return ((BigDecimal)value).toPlainString();
		if (value instanceof byte[])
			return toHex((byte[])value);
		return value.toString();
	}

	static long toLong(Object value)
	{
		if (value == null)
			return 0L;
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
			return ((Number)value).longValue();
		try
		{
			if (value instanceof BigDecimal)
				return ((BigDecimal)value).longValueExact();
			if (value instanceof Number)
			{
				double d = ((Number)value).doubleValue();
				if (Double.isNaN(d) || Double.isInfinite(d))
					throw new ConversionException("Value "+value+" is not an integer");
				return new BigDecimal(d).longValueExact();
			}
			String s = asString(value).trim();
			if (s.length() == 0)
				return 0L;
			return new BigDecimal(s).longValueExact();
		}
		catch (ArithmeticException e)
		{
			throw new ConversionException("Value "+value+" is not an integer");
		}
		catch (NumberFormatException e)
		{
			throw new ConversionException("Value "+value+" is not an integer");
		}
	}

	static double toDouble(Object value)
	{
		if (value == null)
			return 0d;
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		String s = asString(value).trim();
		if (s.length() == 0)
			return 0d;
		try
		{
			return Double.parseDouble(s);
		}
		catch (NumberFormatException e)
		{
			throw new ConversionException("Value "+value+" is not a number");
		}
	}

	static BigDecimal toBigDecimal(Object value)
	{
		if (value == null)
			return BigDecimal.ZERO;
		if (value instanceof BigDecimal)
			return (BigDecimal)value;
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
			return BigDecimal.valueOf(((Number)value).longValue());
		try
		{
			if (value instanceof Number)
				return BigDecimal.valueOf(((Number)value).doubleValue());
			String s = asString(value).trim();
			if (s.length() == 0)
				return BigDecimal.ZERO;
			return new BigDecimal(s);
		}
		catch (NumberFormatException e)
		{
			throw new ConversionException("Value "+value+" is not a number");
		}
	}

	static String toHex(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
		{
			sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xF, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b[i] & 0xF, 16)));
		}
		return sb.toString();
	}

	static byte[] fromHex(String s)
	{
		s = s.trim();
		if (s.length() % 2 != 0)
			throw new ConversionException("Value "+s+" is not a hex string");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			int hi = Character.digit(s.charAt(2*i), 16);
			int lo = Character.digit(s.charAt(2*i+1), 16);
			if (hi < 0 || lo < 0)
				throw new ConversionException("Value "+s+" is not a hex string");
			b[i] = (byte)((hi << 4) + lo);
		}
		return b;
	}

	// ------------------------------------------------------------------------------------------
	// Client
	// ------------------------------------------------------------------------------------------

	/**
	 * A connection to an SAP system. Only this machine is served: connect() succeeds for the host
	 * name "localhost" or a loopback address literal; any other host fails like an unreachable SAP
	 * server. Names other than "localhost" are never resolved.
	 */
	public static class Client
	{
		private String client;
		private String user;
		private String passwd;
		private String language;
		private String host;
		private String systemNumber;
		private boolean alive = false;

		Client(String client, String user, String passwd, String language, String host, String systemNumber)
		{
			this.client = client;
			this.user = user;
			this.passwd = passwd;
			this.language = language;
			this.host = host;
			this.systemNumber = systemNumber;
		}

		public void connect()
		{
			if (!isThisMachine(host))
				throw new Exception("JCO_ERROR_COMMUNICATION",
						"Connect to SAP gateway failed: partner "+host+" (system number "+systemNumber+") not reached");
			StandInSapSystem.start();
			alive = true;
		}

		/**
		 * Runs the function module in the stand-in SAP system. An ABAP exception of the module
		 * comes back as JCO.AbapException.
		 */
		public void execute(Function function)
		{
			if (!alive)
				throw new Exception("JCO_ERROR_COMMUNICATION",
						"Client is not connected to "+host);
			StandInSapSystem.execute(this, function);
		}

		public String getLanguage()
		{
			return language;
		}

		/** "localhost" or a literal loopback address; only literals are looked at, no name lookup */
		private static boolean isThisMachine(String host)
		{
			if (host == null)
				return false;
			String h = host.trim();
			if (h.equalsIgnoreCase("localhost"))
				return true;
			boolean ipv4 = h.matches("((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");
			boolean ipv6 = h.matches("\\[?[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*\\]?");
			if (!ipv4 && !ipv6)
				return false;
			try
			{
				return InetAddress.getByName(h).isLoopbackAddress();
			}
			catch (UnknownHostException e)
			{
				return false;
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Repository, Function
	// ------------------------------------------------------------------------------------------

	/**
	 * Hands out the templates of the function modules the stand-in SAP system knows.
	 */
	public static class Repository
	{
		private String name;
		private Client client;

		/**
		 * name and client are stored but never read; JCo's repository fetches function metadata
		 * from the SAP system through the client's connection.
		 */
		public Repository(String name, Client client)
		{
			this.name = name;
			this.client = client;
		}

		/** the template, or null for a function module the system does not know (name case-insensitive) */
		public IFunctionTemplate getFunctionTemplate(String functionName)
		{
			return StandInSapSystem.getFunctionTemplate(functionName);
		}
	}

	/**
	 * One call of a function module: its name and its import, export and table parameters.
	 */
	public static class Function
	{
		private String name;
		private ParameterList importList;
		private ParameterList exportList;
		private ParameterList tableList;

		Function(String name, ParameterList importList, ParameterList exportList, ParameterList tableList)
		{
			this.name = name;
			this.importList = importList;
			this.exportList = exportList;
			this.tableList = tableList;
		}

		public String getName()
		{
			return name;
		}

		public ParameterList getImportParameterList()
		{
			return importList;
		}

		public ParameterList getExportParameterList()
		{
			return exportList;
		}

		public ParameterList getTableParameterList()
		{
			return tableList;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Record, ParameterList, Structure, Table
	// ------------------------------------------------------------------------------------------

	/**
	 * A list of typed fields with their values. Base of ParameterList, Structure and Table; for a
	 * Table the values are those of the current row.
	 */
	public static class Record
	{
		ArrayList names        = new ArrayList();
		ArrayList types        = new ArrayList();
		ArrayList lengths      = new ArrayList();
		ArrayList decimals     = new ArrayList();
		ArrayList descriptions = new ArrayList();
		/** the values of a ParameterList or Structure */
		ArrayList values       = new ArrayList();

		Record()
		{
		}

		/** adds a field; value null gives the type's initial value */
		void addField(String name, int type, int length, int decimalCount, String description, Object value)
		{
			names.add(name);
			types.add(Integer.valueOf(type));
			lengths.add(Integer.valueOf(length));
			decimals.add(Integer.valueOf(decimalCount));
			descriptions.add(description == null ? "" : description);
			appendInitialValue(value == null ? initialValue(type, length, decimalCount) : value);
		}

		void appendInitialValue(Object value)
		{
			values.add(value);
		}

		/** the values that the field accessors work on */
		ArrayList currentValues()
		{
			return values;
		}

		int indexOf(String name)
		{
			int i = names.indexOf(name);
			if (i < 0)
				throw new Exception("FIELD_NOT_FOUND", "Field "+name+" is not a member of this record");
			return i;
		}

		Object get(int index)
		{
			return currentValues().get(index);
		}

		void set(int index, Object value)
		{
			currentValues().set(index, toFieldType(value, getType(index), getLength(index), getDecimals(index)));
		}

		public int getFieldCount()
		{
			return names.size();
		}

		public String getName(int index)
		{
			return (String)names.get(index);
		}

		public int getLength(int index)
		{
			return ((Integer)lengths.get(index)).intValue();
		}

		public int getDecimals(int index)
		{
			return ((Integer)decimals.get(index)).intValue();
		}

		public int getType(int index)
		{
			return ((Integer)types.get(index)).intValue();
		}

		public String getTypeAsString(int index)
		{
			return typeAsString(getType(index));
		}

		public String getDescription(int index)
		{
			return (String)descriptions.get(index);
		}

		public Object getValue(int index)
		{
			return get(index);
		}

		public String getString(int index)
		{
			return asString(get(index));
		}

		public long getLong(int index)
		{
			return toLong(get(index));
		}

		public double getDouble(int index)
		{
			return toDouble(get(index));
		}

		public BigDecimal getBigDecimal(int index)
		{
			return toBigDecimal(get(index));
		}

		public String getString(String name)
		{
			return getString(indexOf(name));
		}

		public int getInt(String name)
		{
			return (int)getLong(indexOf(name));
		}

		public void setValue(Object value, String name)
		{
			set(indexOf(name), value);
		}

		public void setValue(String value, String name)
		{
			set(indexOf(name), value);
		}

		public void setValue(long value, String name)
		{
			set(indexOf(name), Long.valueOf(value));
		}

		public void setValue(int value, String name)
		{
			set(indexOf(name), Long.valueOf(value));
		}

		public void setValue(double value, String name)
		{
			set(indexOf(name), Double.valueOf(value));
		}

		public Field getField(String name)
		{
			return new Field(this, indexOf(name));
		}

		public Field getField(int index)
		{
			if (index < 0 || index >= names.size())
				throw new Exception("FIELD_NOT_FOUND", "Field index "+index+" is out of range");
			return new Field(this, index);
		}

		public FieldIterator fields()
		{
			return new FieldIterator(this);
		}
	}

	/**
	 * The import, export or table parameters of a function.
	 */
	public static class ParameterList extends Record
	{
		ParameterList()
		{
		}

		public Table getTable(String name)
		{
			return getField(name).getTable();
		}

		public Structure getStructure(String name)
		{
			return getField(name).getStructure();
		}
	}

	public static class Structure extends Record
	{
		Structure()
		{
		}
	}

	/**
	 * Rows of equally typed fields; the field accessors work on the current row.
	 */
	public static class Table extends Record
	{
		private String name;
		private int tabLength = 0;
		private ArrayList rows = new ArrayList();
		private int row = -1;

		/** an empty table with no columns yet */
		public Table(String name)
		{
			this.name = name;
		}

		/**
		 * Adds a column. initial, ptype, iso and table are taken for the signature only: a new
		 * row's value is the type's initial value.
		 */
		public void addInfo(String name, int type, int length, int byteLength, int decimals,
				String initial, String description, int ptype, String iso, String table)
		{
			addField(name, type, length, decimals, description, null);
			tabLength += byteLength;
		}

		void appendInitialValue(Object value)
		{
			// a new column: the rows that are there already get its initial value
			for (int i = 0; i < rows.size(); i++)
				((ArrayList)rows.get(i)).add(copyInitial(getFieldCount() - 1));
		}

		private Object copyInitial(int index)
		{
			return initialValue(getType(index), getLength(index), getDecimals(index));
		}

		ArrayList currentValues()
		{
			if (row < 0 || row >= rows.size())
				throw new Exception("NO_CURRENT_ROW", "Table "+name+" has no current row");
			return (ArrayList)rows.get(row);
		}

		public void setTabLength(int length)
		{
			tabLength = length;
		}

		public int getTabLength()
		{
			return tabLength;
		}

		public void appendRow()
		{
			ArrayList r = new ArrayList();
			for (int i = 0; i < getFieldCount(); i++)
				r.add(copyInitial(i));
			rows.add(r);
			row = rows.size() - 1;
		}

		public int getNumRows()
		{
			return rows.size();
		}

		public boolean isEmpty()
		{
			return rows.size() == 0;
		}

		public void firstRow()
		{
			row = 0;
		}

		public boolean nextRow()
		{
			if (row + 1 < rows.size())
			{
				row++;
				return true;
			}
			return false;
		}

		public void setRow(int row)
		{
			this.row = row;
		}

		public void deleteAllRows()
		{
			rows.clear();
			row = -1;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Field, FieldIterator
	// ------------------------------------------------------------------------------------------

	/**
	 * One field of a record (for a table: of its current row).
	 */
	public static class Field
	{
		private Record record;
		private int index;

		Field(Record record, int index)
		{
			this.record = record;
			this.index = index;
		}

		public String getName()
		{
			return record.getName(index);
		}

		public String getDescription()
		{
			return record.getDescription(index);
		}

		public int getType()
		{
			return record.getType(index);
		}

		public int getLength()
		{
			return record.getLength(index);
		}

		public int getDecimals()
		{
			return record.getDecimals(index);
		}

		public boolean isStructure()
		{
			return getType() == TYPE_STRUCTURE;
		}

		public boolean isTable()
		{
			return getType() == TYPE_TABLE;
		}

		public Structure getStructure()
		{
			if (!isStructure())
				throw new ConversionException("Field "+getName()+" is not a structure");
			return (Structure)record.get(index);
		}

		public Table getTable()
		{
			if (!isTable())
				throw new ConversionException("Field "+getName()+" is not a table");
			return (Table)record.get(index);
		}

		public Object getValue()
		{
			return record.getValue(index);
		}

		public String getString()
		{
			return record.getString(index);
		}

		public void setValue(String value)
		{
			record.set(index, value);
		}

		public void setValue(double value)
		{
			record.set(index, Double.valueOf(value));
		}

		public void setValue(long value)
		{
			record.set(index, Long.valueOf(value));
		}
	}

	public static class FieldIterator
	{
		private Record record;
		private int next = 0;

		FieldIterator(Record record)
		{
			this.record = record;
		}

		public boolean hasNextFields()
		{
			return next < record.getFieldCount();
		}

		public Field nextField()
		{
			return record.getField(next++);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Exceptions
	// ------------------------------------------------------------------------------------------

	/**
	 * An error of the connector or of the called system, with a key.
	 */
	public static class Exception extends RuntimeException
	{
		private String key;

		public Exception(String key, String message)
		{
			super(message);
			this.key = key;
		}

		public String getKey()
		{
			return key;
		}
	}

	/**
	 * An exception raised by the ABAP function module; the key is the exception's name, e.g.
	 * TABLE_NOT_AVAILABLE.
	 */
	public static class AbapException extends Exception
	{
		public AbapException(String key, String message)
		{
			super(key, message);
		}
	}

	public static class ConversionException extends Exception
	{
		public ConversionException(String message)
		{
			super("JCO_ERROR_CONVERSION", message);
		}
	}
}
