package de.calnovo.sapconn;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Suche nach SAP Tabellen im Dictionary (DD02L Tabellen, DD02T Tabellentexte, DD03L Felder) und nach
 * Funktionsbausteinen (TFDIR, TFTIT), gelesen mit RFC_READ_TABLE. Namen duerfen * als Platzhalter
 * enthalten und durch Komma getrennt sein; limit 0 = keine Grenze. Die Werte der Ergebnisse sind
 * String[]: {Tabelle, Beschreibung} oder {Tabelle, Feld, Pruef-Tabelle}.
 */
public class TableMetaExtra
{
	// Blockgroesse in KB beim Lesen des Dictionary
	private static final int SEARCH_BLOCK_SIZE = 1000;

	public static TreeMap findTablesByTableName(Connection con, String table, String language, int limit)
	{
		Sapconn.showDebug("method TableMetaExtra.findTablesByTableName is called: " + table);
		// The "%" suffix turns every name into a prefix search, for example "MARA" into TABNAME
		// LIKE 'MARA%'.
		String condition = condition("TABNAME", table, "%");
		// The limit applies only to the names. The texts are read without a limit and then
		// filtered down to the names that were found.
		return namesWithTexts(read(con, "DD02L", "TABNAME", condition, limit),
			read(con, "DD02T", "TABNAME, DDTEXT", new StringBuffer("DDLANGUAGE = ").append(quote(languageKey(con, language))).append(" AND ").append(condition).toString(), 0));
	}

	/**
	 * Remote-faehige Funktionsbausteine (TFDIR mit FMODE 'R') nach Namen, mit ihren Kurztexten
	 * (TFTIT); die Werte sind {Funktionsbaustein, Kurztext}.
	 */
	public static TreeMap findFunctionsByName(Connection con, String name, String language, int limit)
	{
		Sapconn.showDebug("method TableMetaExtra.findFunctionsByName is called: " + name);
		String condition = condition("FUNCNAME", name, "%");
		// The remote-enabled condition applies only to TFDIR; the texts are matched afterwards by
		// name.
		return namesWithTexts(read(con, "TFDIR", "FUNCNAME", condition + " AND FMODE = 'R'", limit),
			read(con, "TFTIT", "FUNCNAME, STEXT", new StringBuffer("SPRAS = ").append(quote(languageKey(con, language))).append(" AND ").append(condition).toString(), 0));
	}

	/**
	 * Name -> {Name, Text}: jeder gefundene Name, dazu sein Text in der gewuenschten Sprache (leer,
	 * wenn es keinen gibt); Texte zu anderen Namen bleiben aussen vor.
	 */
	private static TreeMap namesWithTexts(ArrayList names, ArrayList texts)
	{
		TreeMap tm = new TreeMap();
		for (int i = 0; i < names.size(); i++) {
			String name = ((String[]) names.get(i))[0];
			tm.put(name, new String[] { name, "" });
		}
		for (int i = 0; i < texts.size(); i++) {
			String[] row = (String[]) texts.get(i);
			// A text for a name outside the limited result is ignored, and a later text for the
			// same name replaces an earlier one.
			if (tm.containsKey(row[0])) ((String[]) tm.get(row[0]))[1] = row[1];
		}
		return tm;
	}

	public static TreeMap findTablesByDescription(Connection con, String description, String language, int limit)
	{
		Sapconn.showDebug("method TableMetaExtra.findTablesByDescription is called: " + description);
		// The description is searched as given, with no upper-casing, and wrapped in % on both
		// sides; * becomes %.
		String where = new StringBuffer("DDLANGUAGE = ").append(quote(languageKey(con, language)))
			.append(" AND DDTEXT LIKE ").append(quote("%" + description.replace('*', '%') + "%")).toString();
		TreeMap tm = new TreeMap();
		ArrayList rows = read(con, "DD02T", "TABNAME, DDTEXT", where, limit);
		for (int i = 0; i < rows.size(); i++) {
			String[] row = (String[]) rows.get(i);
			// Keyed by table name, so a later row for the same table replaces an earlier one.
			tm.put(row[0], row);
		}
		return tm;
	}

	public static TreeMap findTablesByFields(Connection con, String fields, int limit)
	{
		// With no suffix a name is matched exactly unless it contains *.
		return findFields(con, condition("FIELDNAME", fields, ""), limit);
	}

	public static TreeMap findTablesByKeys(Connection con, String fields, int limit)
	{
		return findFields(con, condition("FIELDNAME", fields, "") + " AND KEYFLAG = 'X'", limit);
	}

	public static TreeMap findTablesByForeignKeys(Connection con, String fields, int limit)
	{
		return findFields(con, condition("FIELDNAME", fields, "") + " AND CHECKTABLE <> ''", limit);
	}

	/**
	 * Die Felder (Namen durch Komma getrennt), die gegen die Pruef-Tabelle checkTable geprueft werden.
	 */
	public static TreeMap findTablesByFieldChecktableCombination(Connection con, String checkTable, String fieldName, int limit)
	{
		return findFields(con, new StringBuffer("CHECKTABLE = ").append(quote(checkTable.trim().toUpperCase())).append(" AND ").append(condition("FIELDNAME", fieldName, "")).toString(), limit);
	}

	private static TreeMap findFields(Connection con, String where, int limit)
	{
		Sapconn.showDebug("method TableMetaExtra.findFields is called: " + where);
		TreeMap tm = new TreeMap();
		ArrayList rows = read(con, "DD03L", "TABNAME, FIELDNAME, CHECKTABLE", where, limit);
		for (int i = 0; i < rows.size(); i++) {
			String[] row = (String[]) rows.get(i);
			// The key is table/field, so the same field in different tables gives separate
			// entries.
			tm.put(row[0] + "/" + row[1], row);
		}
		return tm;
	}

	/**
	 * Bedingung fuer eine durch Komma getrennte Liste von Namen: mit * oder dem Suffix % als LIKE,
	 * sonst als Gleichheit, mit OR verbunden.
	 */
	private static String condition(String field, String names, String suffix)
	{
		StringBuffer sb = new StringBuffer("(");
		// Example: "mara, mk*" with no suffix gives (TABNAME = 'MARA' OR TABNAME LIKE 'MK%'). A
		// null or empty list yields one empty name, which the suffix "%" turns into a match for
		// every name.
		String[] split = (names == null ? "" : names).split(",");
		for (int i = 0; i < split.length; i++) {
			String name = split[i].trim().toUpperCase().replace('*', '%') + suffix;
			if (sb.length() > 1) sb.append(" OR ");
			sb.append(field).append(name.indexOf('%') >= 0 ? " LIKE " : " = ").append(quote(name));
		}
		return sb.append(")").toString();
	}

	private static String quote(String s)
	{
		// Apostrophes are doubled, so a value cannot end the literal early.
		return "'" + s.replace("'", "''") + "'";
	}

	private static String languageKey(Connection con, String language)
	{
		// A language given here takes precedence over the connection's language. Only the first
		// letter is used, upper-cased, with "E" when neither language is set.
		String lang = language == null || language.trim().length() == 0 ? con.getClientLanguage() : language.trim();
		return lang == null || lang.length() == 0 ? "E" : lang.substring(0, 1).toUpperCase();
	}

	/**
	 * Liest die Felder (durch Komma getrennt) aller Zeilen, Block fuer Block; ein Fehler wird als
	 * RuntimeException mit der Meldung des Kerns geworfen.
	 */
	private static ArrayList read(Connection con, String table, String fields, String where, int limit)
	{
		Sapconn sc = Sapconn.getInstance();
		TableRead tr = sc.createTableRead(con, table, fields, where, 0, limit, SEARCH_BLOCK_SIZE);
		// A failed read throws here; none of the search methods catches it, so the caller gets the
		// kernel's message.
		if (tr == null) throw new RuntimeException(Sapconn.getLastErrorDescription(), Sapconn.getLastException());
		String[] names = fields.split(",");
		int[] index = new int[names.length];
		// createTableRead has already rejected unknown names, so no index here is -1.
		for (int j = 0; j < names.length; j++) index[j] = tr.getTableMetaData().getIndex(names[j].trim());
		ArrayList rows = new ArrayList();
		while (!tr.isEmpty()) {
			tr.firstRow();
			do {
				String[] row = new String[names.length];
				// Values are trimmed of the fixed-width padding of RFC_READ_TABLE.
				for (int j = 0; j < names.length; j++) row[j] = tr.getString(index[j]).trim();
				rows.add(row);
			} while (tr.nextRow());
			// The loop stops after the last block. An error while loading the next one leaves an
			// empty block, which also ends the loop.
			if (!tr.isMoreData()) break;
			sc.loadNextBlock(con, tr);
		}
		return rows;
	}
}
