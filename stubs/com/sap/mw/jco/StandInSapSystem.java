/*
 * Stand-in for an SAP server (an SAP system with its ABAP dictionary, its tables and the function
 * modules that the callers of SAP's Java connector JCo 2 use), written from those callers (the BAPI
 * step and the kernel). It runs in-process behind JCO.Client: one embedded H2 database per JVM
 * (jdbc:h2:mem:sapstandin), seeded once from the classpath resource /com/sap/mw/jco/sapsystem.sql,
 * and three function modules with SAP's parameter names:
 *
 *   RFC_READ_TABLE             reads rows of a table of the stand-in's dictionary into DATA
 *   DDIF_FIELDINFO_GET         describes the fields of such a table in DFIES_TAB
 *   BAPI_COMPANYCODE_GETDETAIL reads one company code of T001
 *
 * Table and field names put into SQL text come from the stand-in's own dictionary (DD02L, DD03L);
 * values go in as JDBC parameters; the WHERE clause from RFC_READ_TABLE's OPTIONS runs as it is.
 */
package com.sap.mw.jco;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import org.h2.tools.RunScript;

final class StandInSapSystem
{
	private static final String DATABASE_URL = "jdbc:h2:mem:sapstandin;DB_CLOSE_DELAY=-1";
	private static final String SEED_SCRIPT  = "/com/sap/mw/jco/sapsystem.sql";

	private static final String RFC_READ_TABLE             = "RFC_READ_TABLE";
	private static final String DDIF_FIELDINFO_GET         = "DDIF_FIELDINFO_GET";
	private static final String BAPI_COMPANYCODE_GETDETAIL = "BAPI_COMPANYCODE_GETDETAIL";

	/** RFC_READ_TABLE's DATA row holds at most this many characters */
	private static final int DATA_WIDTH = 512;

	private static boolean started = false;

	private StandInSapSystem()
	{
	}

	/** one field of a table, as the dictionary (DD03L, DD03T) describes it */
	private static class DictionaryField
	{
		String name;
		int position;
		String keyFlag;
		String checkTable;
		String intType;
		int length;
		int decimals;
		String text;
	}

	// ------------------------------------------------------------------------------------------
	// the database
	// ------------------------------------------------------------------------------------------

	/** creates the database and loads the seed script, once per JVM */
	static synchronized void start()
	{
		if (started)
			return;
		try
		{
			Connection db = open();
			try
			{
				InputStream script = StandInSapSystem.class.getResourceAsStream(SEED_SCRIPT);
				if (script == null)
					throw new SQLException("resource "+SEED_SCRIPT+" not found");
				RunScript.execute(db, new InputStreamReader(script, "UTF-8"));
				script.close();
			}
			finally
			{
				db.close();
			}
			started = true;
		}
		catch (java.lang.Exception e)
		{
			throw new RuntimeException("Stand-in SAP system: cannot create its database: "+e.getMessage(), e);
		}
	}

	private static Connection open() throws SQLException
	{
		// straight through H2's driver, so that no class loader of the host is in the way
		return org.h2.Driver.load().connect(DATABASE_URL, new Properties());
	}

	// ------------------------------------------------------------------------------------------
	// function modules: interfaces
	// ------------------------------------------------------------------------------------------

	/** the template of a function module, or null when the system has none of that name */
	static IFunctionTemplate getFunctionTemplate(String functionName)
	{
		if (functionName == null)
			return null;
		final String name = functionName.toUpperCase(Locale.ROOT);
		if (!name.equals(RFC_READ_TABLE) && !name.equals(DDIF_FIELDINFO_GET) && !name.equals(BAPI_COMPANYCODE_GETDETAIL))
			return null;

		return new IFunctionTemplate()
		{
			public JCO.Function getFunction()
			{
				return createFunction(name);
			}
		};
	}

	/** a new function with fresh, empty parameter lists */
	private static JCO.Function createFunction(String name)
	{
		JCO.ParameterList imports = new JCO.ParameterList();
		JCO.ParameterList exports = new JCO.ParameterList();
		JCO.ParameterList tables  = new JCO.ParameterList();

		if (name.equals(RFC_READ_TABLE))
		{
			imports.addField("QUERY_TABLE", JCO.TYPE_CHAR, 30, 0, "Table read", null);
			imports.addField("DELIMITER",   JCO.TYPE_CHAR,  1, 0, "Sign for indicating field limits in DATA", null);
			imports.addField("NO_DATA",     JCO.TYPE_CHAR,  1, 0, "If not blank, only FIELDS is filled", null);
			imports.addField("ROWSKIPS",    JCO.TYPE_INT,   4, 0, "Number of rows to skip", null);
			imports.addField("ROWCOUNT",    JCO.TYPE_INT,   4, 0, "Maximum number of rows (0 = all)", null);

			JCO.Table options = new JCO.Table("OPTIONS");
			column(options, "TEXT", JCO.TYPE_CHAR, 72, 0, "Text line of the WHERE clause");
			addTable(tables, "OPTIONS", options, "Selection conditions (WHERE clause)");

			JCO.Table fields = new JCO.Table("FIELDS");
			column(fields, "FIELDNAME", JCO.TYPE_CHAR, 30, 0, "Field name");
			column(fields, "OFFSET",    JCO.TYPE_NUM,   6, 0, "Offset of the field in DATA");
			column(fields, "LENGTH",    JCO.TYPE_NUM,   6, 0, "Output length");
			column(fields, "TYPE",      JCO.TYPE_CHAR,  1, 0, "ABAP data type");
			column(fields, "FIELDTEXT", JCO.TYPE_CHAR, 60, 0, "Short description");
			addTable(tables, "FIELDS", fields, "Names (in) and structure (out) of the fields read");

			JCO.Table data = new JCO.Table("DATA");
			column(data, "WA", JCO.TYPE_CHAR, DATA_WIDTH, 0, "Row of the table read");
			addTable(tables, "DATA", data, "Data read (out)");
		}
		else if (name.equals(DDIF_FIELDINFO_GET))
		{
			imports.addField("TABNAME", JCO.TYPE_CHAR, 30, 0, "Name of the table", null);
			imports.addField("LANGU",   JCO.TYPE_CHAR,  1, 0, "Language of the texts", null);

			JCO.Table dfies = new JCO.Table("DFIES_TAB");
			column(dfies, "TABNAME",    JCO.TYPE_CHAR, 30, 0, "Table name");
			column(dfies, "FIELDNAME",  JCO.TYPE_CHAR, 30, 0, "Field name");
			column(dfies, "POSITION",   JCO.TYPE_NUM,   4, 0, "Position of the field in the table");
			column(dfies, "OFFSET",     JCO.TYPE_NUM,   6, 0, "Offset of the field");
			column(dfies, "LENG",       JCO.TYPE_NUM,   6, 0, "Length (number of characters)");
			column(dfies, "OUTPUTLEN",  JCO.TYPE_NUM,   6, 0, "Output length");
			column(dfies, "DECIMALS",   JCO.TYPE_NUM,   6, 0, "Number of decimal places");
			column(dfies, "INTTYPE",    JCO.TYPE_CHAR,  1, 0, "ABAP data type");
			column(dfies, "FIELDTEXT",  JCO.TYPE_CHAR, 60, 0, "Short description");
			column(dfies, "KEYFLAG",    JCO.TYPE_CHAR,  1, 0, "Key field flag");
			column(dfies, "CHECKTABLE", JCO.TYPE_CHAR, 30, 0, "Check table");
			addTable(tables, "DFIES_TAB", dfies, "Field list of the table");
		}
		else
		{
			imports.addField("COMPANYCODEID", JCO.TYPE_CHAR, 4, 0, "Company code", null);

			// Only six fields; SAP's company code detail structure has more, such as the chart of
			// accounts and the fiscal year variant.
			JCO.Structure detail = new JCO.Structure();
			detail.addField("COMP_CODE", JCO.TYPE_CHAR,  4, 0, "Company code", null);
			detail.addField("COMP_NAME", JCO.TYPE_CHAR, 25, 0, "Name of the company code", null);
			detail.addField("CITY",      JCO.TYPE_CHAR, 25, 0, "City", null);
			detail.addField("COUNTRY",   JCO.TYPE_CHAR,  3, 0, "Country key", null);
			detail.addField("CURRENCY",  JCO.TYPE_CHAR,  5, 0, "Currency key", null);
			detail.addField("LANGU",     JCO.TYPE_CHAR,  1, 0, "Language key", null);
			exports.addField("COMPANYCODE_DETAIL", JCO.TYPE_STRUCTURE, 63, 0, "Company code details", detail);

			// Only TYPE, CODE and MESSAGE; SAP's BAPIRETURN also has log number and message
			// variable fields.
			JCO.Structure ret = new JCO.Structure();
			ret.addField("TYPE",    JCO.TYPE_CHAR,   1, 0, "Message type: S success, E error, W warning, I info", null);
			ret.addField("CODE",    JCO.TYPE_CHAR,   5, 0, "Message code", null);
			ret.addField("MESSAGE", JCO.TYPE_CHAR, 220, 0, "Message text", null);
			exports.addField("RETURN", JCO.TYPE_STRUCTURE, 226, 0, "Return parameter", ret);
		}

		return new JCO.Function(name, imports, exports, tables);
	}

	private static void column(JCO.Table table, String name, int type, int length, int decimals, String text)
	{
		table.addInfo(name, type, length, length, decimals, "", text, 0, null, null);
	}

	private static void addTable(JCO.ParameterList tables, String name, JCO.Table table, String text)
	{
		tables.addField(name, JCO.TYPE_TABLE, table.getTabLength(), 0, text, table);
	}

	// ------------------------------------------------------------------------------------------
	// function modules: execution
	// ------------------------------------------------------------------------------------------

	/** runs the function module; an ABAP exception comes back as JCO.AbapException */
	static void execute(JCO.Client client, JCO.Function function)
	{
		try
		{
			Connection db = open();
			try
			{
				if (function.getName().equals(RFC_READ_TABLE))
					readTable(db, language(client.getLanguage()), function);
				else if (function.getName().equals(DDIF_FIELDINFO_GET))
					fieldInfo(db, function);
				else if (function.getName().equals(BAPI_COMPANYCODE_GETDETAIL))
					companyCodeDetail(db, function);
			}
			finally
			{
				db.close();
			}
		}
		catch (SQLException e)
		{
			throw new RuntimeException("Stand-in SAP system: "+function.getName()+" failed: "+e.getMessage(), e);
		}
	}

	/**
	 * RFC_READ_TABLE: the rows of QUERY_TABLE that the WHERE clause in OPTIONS selects, in key
	 * order, after ROWSKIPS rows and at most ROWCOUNT rows (0 = all); each row formatted into one
	 * DATA line of the fields in FIELDS (empty = all fields).
	 */
	private static void readTable(Connection db, String language, JCO.Function function) throws SQLException
	{
		JCO.ParameterList imports = function.getImportParameterList();
		JCO.ParameterList tables = function.getTableParameterList();

		String table = imports.getString("QUERY_TABLE").trim();
		// a blank delimiter is no delimiter
		String delimiter = imports.getString("DELIMITER").trim();
		boolean noData = imports.getString("NO_DATA").trim().length() > 0;
		int rowSkips = imports.getInt("ROWSKIPS");
		int rowCount = imports.getInt("ROWCOUNT");

		JCO.Table options = tables.getTable("OPTIONS");
		JCO.Table fields = tables.getTable("FIELDS");
		JCO.Table data = tables.getTable("DATA");
		data.deleteAllRows();

		if (!tableExists(db, table))
			throw new JCO.AbapException("TABLE_NOT_AVAILABLE", "TABLE_NOT_AVAILABLE: table "+table+" is not available");
		ArrayList dictionary = dictionaryFields(db, table, language);

		// the fields to read: the requested ones in their order, or all of them
		ArrayList selected = new ArrayList();
		if (fields.isEmpty())
			selected.addAll(dictionary);
		else
		{
			fields.firstRow();
			do
			{
				String name = fields.getString("FIELDNAME").trim();
				DictionaryField field = findField(dictionary, name);
				if (field == null)
					throw new JCO.AbapException("FIELD_NOT_VALID", "FIELD_NOT_VALID: field "+name+" is not a field of table "+table);
				selected.add(field);
			}
			while (fields.nextRow());
		}

		// FIELDS out: offset and output length of each field within a DATA line
		fields.deleteAllRows();
		int offset = 0;
		for (int i = 0; i < selected.size(); i++)
		{
			DictionaryField field = (DictionaryField)selected.get(i);
			int length = outputLength(field.intType, field.length, field.decimals);
			if (i > 0)
				offset += delimiter.length();
			fields.appendRow();
			fields.setValue(field.name, "FIELDNAME");
			fields.setValue(numc(offset, 6), "OFFSET");
			fields.setValue(numc(length, 6), "LENGTH");
			fields.setValue(field.intType, "TYPE");
			fields.setValue(field.text, "FIELDTEXT");
			offset += length;
		}
		if (offset > DATA_WIDTH)
			throw new JCO.AbapException("DATA_BUFFER_EXCEEDED", "DATA_BUFFER_EXCEEDED: the fields need "+offset+" characters, a DATA line holds "+DATA_WIDTH);

		if (noData)
			return;

		// the WHERE clause: the OPTIONS lines joined with one blank
		StringBuffer where = new StringBuffer();
		for (int i = 0; i < options.getNumRows(); i++)
		{
			options.setRow(i);
			if (i > 0)
				where.append(' ');
			where.append(options.getString("TEXT"));
		}
		String whereClause = where.toString().trim();

		StringBuffer sql = new StringBuffer("SELECT ");
		for (int i = 0; i < selected.size(); i++)
		{
			if (i > 0)
				sql.append(", ");
			sql.append(identifier(((DictionaryField)selected.get(i)).name));
		}
		sql.append(" FROM ").append(identifier(table));
		// The OPTIONS text runs as H2 SQL; SAP's RFC_READ_TABLE takes an ABAP Open SQL condition,
		// so a condition valid in one need not be valid in the other.
		if (whereClause.length() > 0)
			sql.append(" WHERE ").append(whereClause);
		StringBuffer orderBy = new StringBuffer();
		for (int i = 0; i < dictionary.size(); i++)
		{
			DictionaryField field = (DictionaryField)dictionary.get(i);
			if (field.keyFlag.equals("X"))
				orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ", ").append(identifier(field.name));
		}
		sql.append(orderBy);
		sql.append(" OFFSET ? ROWS");
		if (rowCount > 0)
			sql.append(" FETCH NEXT ? ROWS ONLY");

		PreparedStatement statement;
		ResultSet rows;
		try
		{
			statement = db.prepareStatement(sql.toString());
			statement.setInt(1, rowSkips);
			if (rowCount > 0)
				statement.setInt(2, rowCount);
			rows = statement.executeQuery();
		}
		catch (SQLException e)
		{
			if (whereClause.length() > 0)
				throw new JCO.AbapException("OPTION_NOT_VALID", "OPTION_NOT_VALID: "+e.getMessage());
			throw e;
		}

		while (rows.next())
		{
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < selected.size(); i++)
			{
				if (i > 0)
					line.append(delimiter);
				line.append(formatValue(rows, i + 1, (DictionaryField)selected.get(i)));
			}
			data.appendRow();
			data.setValue(line.toString(), "WA");
		}
		rows.close();
		statement.close();
	}

	/**
	 * DDIF_FIELDINFO_GET: the fields of TABNAME in position order, their texts in LANGU (blank: E).
	 */
	private static void fieldInfo(Connection db, JCO.Function function) throws SQLException
	{
		JCO.ParameterList imports = function.getImportParameterList();
		String table = imports.getString("TABNAME").trim();
		String language = language(imports.getString("LANGU"));

		JCO.Table dfies = function.getTableParameterList().getTable("DFIES_TAB");
		dfies.deleteAllRows();

		if (!tableExists(db, table))
			throw new JCO.AbapException("NOT_FOUND", "NOT_FOUND: table "+table+" is not in the dictionary");

		ArrayList dictionary = dictionaryFields(db, table, language);
		int offset = 0;
		for (int i = 0; i < dictionary.size(); i++)
		{
			DictionaryField field = (DictionaryField)dictionary.get(i);
			dfies.appendRow();
			dfies.setValue(table, "TABNAME");
			dfies.setValue(field.name, "FIELDNAME");
			dfies.setValue(numc(field.position, 4), "POSITION");
			dfies.setValue(numc(offset, 6), "OFFSET");
			dfies.setValue(numc(field.length, 6), "LENG");
			dfies.setValue(numc(outputLength(field.intType, field.length, field.decimals), 6), "OUTPUTLEN");
			dfies.setValue(numc(field.decimals, 6), "DECIMALS");
			dfies.setValue(field.intType, "INTTYPE");
			dfies.setValue(field.text, "FIELDTEXT");
			dfies.setValue(field.keyFlag, "KEYFLAG");
			dfies.setValue(field.checkTable, "CHECKTABLE");
			offset += field.length;
		}
	}

	/**
	 * BAPI_COMPANYCODE_GETDETAIL: the company code COMPANYCODEID from T001; RETURN type E when
	 * there is none, else RETURN stays blank.
	 */
	private static void companyCodeDetail(Connection db, JCO.Function function) throws SQLException
	{
		String companyCode = function.getImportParameterList().getString("COMPANYCODEID").trim();
		JCO.Structure detail = function.getExportParameterList().getStructure("COMPANYCODE_DETAIL");
		JCO.Structure ret = function.getExportParameterList().getStructure("RETURN");

		PreparedStatement statement = db.prepareStatement(
				"SELECT BUKRS, BUTXT, ORT01, LAND1, WAERS, SPRAS FROM T001 WHERE BUKRS = ?");
		statement.setString(1, companyCode);
		ResultSet rows = statement.executeQuery();
		if (rows.next())
		{
			detail.setValue(rows.getString(1), "COMP_CODE");
			detail.setValue(rows.getString(2), "COMP_NAME");
			detail.setValue(rows.getString(3), "CITY");
			detail.setValue(rows.getString(4), "COUNTRY");
			detail.setValue(rows.getString(5), "CURRENCY");
			detail.setValue(rows.getString(6), "LANGU");
			ret.setValue("", "TYPE");
			ret.setValue("", "CODE");
			ret.setValue("", "MESSAGE");
		}
		else
		{
			ret.setValue("E", "TYPE");
			ret.setValue("ST001", "CODE");
			ret.setValue("Company code "+companyCode+" does not exist", "MESSAGE");
		}
		rows.close();
		statement.close();
	}

	// ------------------------------------------------------------------------------------------
	// dictionary and formatting
	// ------------------------------------------------------------------------------------------

	private static boolean tableExists(Connection db, String table) throws SQLException
	{
		PreparedStatement statement = db.prepareStatement("SELECT TABNAME FROM DD02L WHERE TABNAME = ?");
		statement.setString(1, table);
		ResultSet rows = statement.executeQuery();
		boolean exists = rows.next();
		rows.close();
		statement.close();
		return exists;
	}

	/** the fields of the table in position order, with their texts in the language */
	private static ArrayList dictionaryFields(Connection db, String table, String language) throws SQLException
	{
		PreparedStatement statement = db.prepareStatement(
				"SELECT L.FIELDNAME, L.POSITION, L.KEYFLAG, L.CHECKTABLE, L.INTTYPE, L.LENG, L.DECIMALS, COALESCE(T.DDTEXT, '')"
				+" FROM DD03L L LEFT JOIN DD03T T"
				+" ON T.TABNAME = L.TABNAME AND T.FIELDNAME = L.FIELDNAME AND T.DDLANGUAGE = ?"
				+" WHERE L.TABNAME = ? ORDER BY L.POSITION");
		statement.setString(1, language);
		statement.setString(2, table);
		ResultSet rows = statement.executeQuery();
		ArrayList fields = new ArrayList();
		while (rows.next())
		{
			DictionaryField field = new DictionaryField();
			field.name = rows.getString(1);
			field.position = Integer.parseInt(rows.getString(2).trim());
			field.keyFlag = rows.getString(3);
			field.checkTable = rows.getString(4);
			field.intType = rows.getString(5);
			field.length = Integer.parseInt(rows.getString(6).trim());
			field.decimals = Integer.parseInt(rows.getString(7).trim());
			field.text = rows.getString(8);
			fields.add(field);
		}
		rows.close();
		statement.close();
		return fields;
	}

	private static DictionaryField findField(ArrayList dictionary, String name)
	{
		for (int i = 0; i < dictionary.size(); i++)
		{
			DictionaryField field = (DictionaryField)dictionary.get(i);
			if (field.name.equals(name))
				return field;
		}
		return null;
	}

	/**
	 * Output length of a field, for RFC_READ_TABLE's FIELDS.LENGTH and DDIF_FIELDINFO_GET's
	 * DFIES_TAB.OUTPUTLEN: C, N, D, T their length; P length + 1 for the decimal point (when there
	 * are decimals) + 1 for the sign; I 11; F 24; X two hex digits per byte; s 6; b 3.
	 */
	static int outputLength(String intType, int length, int decimals)
	{
		char type = intType.length() > 0 ? intType.charAt(0) : 'C';
		switch (type)
		{
			case 'P': return length + (decimals > 0 ? 1 : 0) + 1;
			case 'I': return 11;
			case 'F': return 24;
			case 'X': return 2 * length;
			case 's': return 6;
			case 'b': return 3;
			default:  return length;
		}
	}

	/**
	 * One value as RFC_READ_TABLE writes it into a DATA line, exactly its output length wide:
	 * char-like left-aligned; P right-aligned with exactly its decimals and a trailing sign
	 * ("123.45-", blank when positive); integers right-aligned with a leading minus; F as
	 * "1.2345000000000000E+02" right-aligned; X as hex digits.
	 */
	private static String formatValue(ResultSet rows, int column, DictionaryField field) throws SQLException
	{
		int length = outputLength(field.intType, field.length, field.decimals);
		char type = field.intType.length() > 0 ? field.intType.charAt(0) : 'C';
		switch (type)
		{
			case 'P':
			{
				BigDecimal value = rows.getBigDecimal(column);
				if (value == null)
					value = BigDecimal.ZERO;
				value = value.setScale(field.decimals, RoundingMode.HALF_UP);
				return rightAligned(value.abs().toPlainString()+(value.signum() < 0 ? "-" : " "), length);
			}
			case 'I':
			case 's':
			case 'b':
				return rightAligned(String.valueOf(rows.getLong(column)), length);
			case 'F':
				return rightAligned(String.format(Locale.ROOT, "%.16E", new Object[] { Double.valueOf(rows.getDouble(column)) }), length);
			case 'X':
			{
				byte[] value = rows.getBytes(column);
				return leftAligned(value == null ? "" : JCO.toHex(value), length);
			}
			default:
			{
				String value = rows.getString(column);
				return leftAligned(value == null ? "" : value, length);
			}
		}
	}

	private static String leftAligned(String s, int length)
	{
		if (s.length() >= length)
			return s.substring(0, length);
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < length)
			sb.append(' ');
		return sb.toString();
	}

	private static String rightAligned(String s, int length)
	{
		if (s.length() >= length)
			return s.substring(0, length);
		StringBuffer sb = new StringBuffer();
		while (sb.length() + s.length() < length)
			sb.append(' ');
		return sb.append(s).toString();
	}

	/** a NUMC value: the number with leading zeros */
	private static String numc(int value, int length)
	{
		String s = String.valueOf(value);
		while (s.length() < length)
			s = "0"+s;
		return s;
	}

	/** H2 identifier of a dictionary name */
	private static String identifier(String name)
	{
		return "\""+name+"\"";
	}

	/** the one-letter SAP language of a logon or LANGU value ("EN" -> E, "DE" -> D); blank: E */
	private static String language(String language)
	{
		String l = language == null ? "" : language.trim().toUpperCase(Locale.ROOT);
		// Takes the first letter only; SAP maps some two-letter codes to other one-character keys
		// (ZH to 1), so those differ here.
		return l.length() == 0 ? "E" : l.substring(0, 1);
	}
}
