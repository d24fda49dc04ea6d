package de.calnovo.sapconn;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Das Ergebnis eines Lesens mit RFC_READ_TABLE, Block fuer Block: Sapconn.createTableRead laedt den
 * ersten Block, Sapconn.loadNextBlock ersetzt ihn durch den naechsten. Die Getter nehmen den Index
 * des Feldes in den TableMetaData der Tabelle, nicht in der Feldauswahl.
 */
public class TableRead
{
	private TableMetaData tmd;
	// je Feldgruppe (hoechstens 512 Zeichen breit) ein ArrayList mit den Indizes (Integer) der Felder
	private ArrayList groups;
	private String[] options;
	private int skipRows;
	private int maxRows;
	private int rowsPerBlock;

	// bisher gelieferte Zeilen aller Bloecke
	private int rowsRead = 0;
	// Zeilen des aktuellen Blocks, je Zeile ein String[] mit den Rohwerten je TableMetaData-Index
	private ArrayList block = new ArrayList();
	private int current = 0;
	private boolean moreData = false;

	TableRead(TableMetaData tmd, ArrayList groups, String[] options, int skipRows, int maxRows, int rowsPerBlock)
	{
		this.tmd = tmd;
		this.groups = groups;
		this.options = options;
		this.skipRows = skipRows;
		this.maxRows = maxRows;
		this.rowsPerBlock = rowsPerBlock;
	}

	TableMetaData getTableMetaData() {
		return tmd;	}

	ArrayList getGroups() {
		return groups;	}

	String[] getOptions() {
		return options;	}

	/**
	 * ROWSKIPS des naechsten Blocks: die zu ueberspringenden Zeilen plus die schon gelesenen.
	 */
	int getNextRowSkips() {
		// The next block starts after the skipped rows and all rows already delivered. For
		// example, skipRows 2 and 3 rows read give ROWSKIPS 5.
		return skipRows + rowsRead;	}

	/**
	 * ROWCOUNT des naechsten Blocks, durch maxRows begrenzt (0 = keine Grenze).
	 */
	int getNextRowCount()
	{
		// The last block is shortened so that no more than maxRows rows are read in all. For
		// example, maxRows 10, rowsRead 8 and rowsPerBlock 5 give ROWCOUNT 2. With maxRows 0 the
		// count is always rowsPerBlock.
		if (maxRows > 0 && maxRows - rowsRead < rowsPerBlock) return maxRows - rowsRead;
		return rowsPerBlock;
	}

	/**
	 * Setzt den gelesenen Block; es gibt weitere Daten, solange ein Block voll war und maxRows
	 * nicht erreicht ist.
	 */
	void setBlock(ArrayList rows, int rowCount)
	{
		block = rows;
		current = 0;
		rowsRead += rows.size();
		// A block shorter than requested ends the read, and so does rowCount 0. If the table holds
		// exactly a multiple of rowCount rows, one more load follows and brings an empty block.
		moreData = rowCount > 0 && rows.size() >= rowCount && (maxRows == 0 || rowsRead < maxRows);
	}

	public boolean isEmpty()
	{
		return block.isEmpty();
	}

	public void firstRow()
	{
		current = 0;
	}

	/**
	 * Geht zur naechsten Zeile des Blocks; am Ende bleibt die letzte Zeile die aktuelle.
	 */
	public boolean nextRow()
	{
		// On a false return, current stays on the last row, so the getters still read that row.
		if (current + 1 < block.size()) {
			current++;
			return true;
		}
		return false;
	}

	public boolean isMoreData()
	{
		return moreData;
	}

	public boolean isSplittedQuery()
	{
		return groups.size() > 1;
	}

	public void close()
	{
		// current is not reset. Any getter after close fails, because the new block has no rows.
		block = new ArrayList();
		moreData = false;
	}

	/**
	 * Zeichenwert ohne die Leerzeichen am Ende.
	 */
	public String getString(int i)
	{
		// A raw value of null reads as the empty string, and so as 0 or null in the converting
		// getters.
		String v = ((String[]) block.get(current))[i];
		if (v == null) return "";
		int end = v.length();
		while (end > 0 && v.charAt(end - 1) == ' ') end--;
		return v.substring(0, end);
	}

	/**
	 * Zahl als Text; SAP schreibt das Vorzeichen gepackter Zahlen hinten ("12.50-").
	 */
	private String getNumberText(int i)
	{
		String v = getString(i).trim();
		// For example, "12.50-" becomes "-12.50". Only a trailing minus is moved, and a value like
		// "1.0E10" is left unchanged.
		if (v.endsWith("-")) v = "-" + v.substring(0, v.length() - 1).trim();
		return v;
	}

	/**
	 * Scheitert mit einer NumberFormatException, wenn der Wert keine ganze Zahl ist.
	 */
	public long getLong(int i)
	{
		String v = getNumberText(i);
		// An empty value gives 0, not an exception.
		return v.length() == 0 ? 0L : Long.parseLong(v);
	}

	public double getDouble(int i)
	{
		String v = getNumberText(i);
		return v.length() == 0 ? 0d : Double.parseDouble(v);
	}

	public BigDecimal getBigDecimal(int i)
	{
		String v = getNumberText(i);
		return v.length() == 0 ? new BigDecimal(0) : new BigDecimal(v);
	}

	/**
	 * Datum yyyyMMdd; ein initiales Datum (00000000 oder leer) ist null.
	 */
	public Date getDate(int i)
	{
		String v = getString(i).trim();
		if (v.length() == 0 || v.equals("00000000")) return null;
		return parse(v, "yyyyMMdd");
	}

	/**
	 * Uhrzeit HHmmss am 1.1.1970; leer ist null.
	 */
	public Date getTime(int i)
	{
		String v = getString(i).trim();
		if (v.length() == 0) return null;
		return parse(v, "HHmmss");
	}

	private static Date parse(String v, String pattern)
	{
		// A new formatter is made on each call, because a SimpleDateFormat holds parse state and
		// cannot be shared between threads. With lenient off, values like month 13 fail instead of
		// rolling over.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setLenient(false);
		try {
			return sdf.parse(v);
		} catch (ParseException e) {
			// The date and time getters wrap the checked ParseException in this unchecked
			// exception.
			throw new RuntimeException("PSC0030 - Value is not a valid date or time (" + pattern + "): " + v, e);
		}
	}
}
