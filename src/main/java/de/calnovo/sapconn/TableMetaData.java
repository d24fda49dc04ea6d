package de.calnovo.sapconn;

import com.sap.mw.jco.JCO;

import java.util.ArrayList;

/**
 * Die Felder einer SAP Tabelle aus dem Dictionary (DDIF_FIELDINFO_GET, Tabelle DFIES_TAB), in der
 * Reihenfolge ihrer Position. Die Typen sind die JCo Typcodes.
 */
public class TableMetaData
{
	private String tablename;
	// je Feld ein String[]: FIELDNAME, INTTYPE, FIELDTEXT, KEYFLAG
	private ArrayList fields = new ArrayList();
	// je Feld ein int[]: LENG, DECIMALS, OUTPUTLEN
	private ArrayList sizes = new ArrayList();

	/**
	 * Liest die Zeilen von DFIES_TAB.
	 */
	TableMetaData(String tablename, JCO.Table dfies)
	{
		this.tablename = tablename;
		// An empty DFIES_TAB gives a table with no fields. firstRow and the do-while loop need at
		// least one row.
		if (!dfies.isEmpty()) {
			dfies.firstRow();
			do {
				// All texts are trimmed; KEYFLAG is "X" for a key field.
				fields.add(new String[] { dfies.getString("FIELDNAME").trim(), dfies.getString("INTTYPE").trim(), dfies.getString("FIELDTEXT").trim(), dfies.getString("KEYFLAG").trim() });
				sizes.add(new int[] { dfies.getInt("LENG"), dfies.getInt("DECIMALS"), dfies.getInt("OUTPUTLEN") });
			} while (dfies.nextRow());
		}
	}

	String getTablename()
	{
		return tablename;
	}

	public int getFieldCount()
	{
		return fields.size();
	}

	public String getName(int i)
	{
		return ((String[]) fields.get(i))[0];
	}

	public int getLength(int i)
	{
		return ((int[]) sizes.get(i))[0];
	}

	public int getDecimals(int i)
	{
		return ((int[]) sizes.get(i))[1];
	}

	/**
	 * Breite des Feldes in einer Zeile von RFC_READ_TABLE.
	 */
	int getOutputLength(int i)
	{
		return ((int[]) sizes.get(i))[2];
	}

	/**
	 * Der ABAP Typ (INTTYPE) als JCo Typcode.
	 */
	public int getType(int i)
	{
		// The codes are case-sensitive, so "s", "b", "g" and "y" are different codes from their
		// capitals. Every code not listed, "C" included, is CHAR.
		String inttype = ((String[]) fields.get(i))[1];
		if (inttype.equals("D")) return JCO.TYPE_DATE;
		if (inttype.equals("P")) return JCO.TYPE_BCD;
		if (inttype.equals("T")) return JCO.TYPE_TIME;
		if (inttype.equals("X")) return JCO.TYPE_BYTE;
		if (inttype.equals("N")) return JCO.TYPE_NUM;
		if (inttype.equals("F")) return JCO.TYPE_FLOAT;
		if (inttype.equals("I")) return JCO.TYPE_INT;
		if (inttype.equals("s")) return JCO.TYPE_INT2;
		if (inttype.equals("b")) return JCO.TYPE_INT1;
		if (inttype.equals("g")) return JCO.TYPE_STRING;
		if (inttype.equals("y")) return JCO.TYPE_XSTRING;
		return JCO.TYPE_CHAR;
	}

	public String getTypeAsString(int i)
	{
		switch (getType(i)) {
			case JCO.TYPE_DATE: return "DATE";
			case JCO.TYPE_BCD: return "BCD";
			case JCO.TYPE_TIME: return "TIME";
			case JCO.TYPE_BYTE: return "BYTE";
			case JCO.TYPE_NUM: return "NUM";
			case JCO.TYPE_FLOAT: return "FLOAT";
			case JCO.TYPE_INT: return "INT";
			case JCO.TYPE_INT2: return "INT2";
			case JCO.TYPE_INT1: return "INT1";
			case JCO.TYPE_STRING: return "STRING";
			case JCO.TYPE_XSTRING: return "XSTRING";
			default: return "CHAR";
		}
	}

	public String getDescription(int i)
	{
		return ((String[]) fields.get(i))[2];
	}

	boolean isKey(int i)
	{
		// Only an exact "X" marks a key; an empty or other flag does not.
		return ((String[]) fields.get(i))[3].equals("X");
	}

	/**
	 * Index des Feldes mit diesem Namen, -1 wenn es das Feld nicht gibt.
	 */
	int getIndex(String name)
	{
		for (int i = 0; i < fields.size(); i++) {
			// The match ignores case, and the first field that matches wins.
			if (getName(i).equalsIgnoreCase(name)) return i;
		}
		return -1;
	}
}
