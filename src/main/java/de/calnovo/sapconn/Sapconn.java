/*
 * Wraps JCo access to an SAP system behind one service whose state is all static. open connects
 * and keeps the JCo client and repository on a Connection, which every later call needs. A table
 * read goes through createTableMetaData and then createTableRead, which groups the selected fields
 * by output width and loads the first block; loadNextBlock loads later blocks, each merging one
 * RFC_READ_TABLE call per group. Failures are not thrown but recorded in the static last-error
 * fields and signalled by null or false. Licence status is checked once on class load and again by
 * checkLicensed.
 */
package de.calnovo.sapconn;

import be.ibridge.kettle.core.Const;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Der Kern des SAP Connectors: Verbindungen, Tabellen-Metadaten, Lesen von Tabellen mit
 * RFC_READ_TABLE, Aufruf von BAPIs und die Lizenz. Es gibt eine Instanz (getInstance); der letzte
 * Fehler wird mit setLastErrorException gemerkt und mit getLastErrorDescription gelesen.
 */
public class Sapconn
{
	public static final String SAPCONN_KERNEL_VERSION = "2.3.0";

	// Breite einer Zeile von RFC_READ_TABLE (DATA-WA) und einer Zeile der Where-Clause (OPTIONS-TEXT)
	private static final int MAX_ROW_WIDTH = 512;
	/**
	 * 72 characters per OPTIONS row; splitOptions cuts the where clause into rows no longer than
	 * this.
	 */
	private static final int OPTIONS_LINE_LENGTH = 72;

	// Lizenz: der Code wird vom Hersteller fuer eine MAC-Adresse ausgestellt und mit dessen
	// oeffentlichem Schluessel geprueft; den privaten Schluessel hat nur der Hersteller.
	// Version 2.3 als Major * 100 + Minor
	private static final int LICENCE_VERSION = 203;
	/**
	 * X.509-encoded RSA public key in standard Base64, used only by verifyLicence to check the
	 * signature part of a code.
	 */
	private static final String VENDOR_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAryaIHqh3Emz9C4FsuFSBDg9noWySYEPLTujYAAMnzEi2hQLbRU5ej8vFzI9/p0CTBUK9I0nljy58zdxx9+EzIaOxUay33F8+5ISFIRiJ/HaUYiW+3wbgoNCXzgaWnILHh/TnvM/IPzC5Fo1A4ulf85EHBEoxHkVFyovcMzNPPu/oqESBnfxXGBiSw8tMo4VRDvuX+stbV+W/EwWlII8jVOrhx+W8+/7NqDxEwhSMzO7gerb1EzeBkXkCQQc9ZQLoNclSY6OGoxKUI5JCg1GtekYbN7X0hK5hrzerfdgtq15KFUytTyB8UFkCiLDBgGZOoI5rO/zbAqQktnm7RdcUYwIDAQAB";

	/**
	 * Either flag enables showDebug; debugRawRow also prints every raw WA row in loadBlock.
	 */
	private static boolean debug = false;
	private static boolean debugRawRow = false;
	/**
	 * Shared by all callers and threads: each failure overwrites the previous text and exception,
	 * and nothing clears them on success, so they are only meaningful right after a call answered
	 * null or false.
	 */
	private static String lastErrorDescription = "";
	private static Exception lastException = null;
	// 0 voll lizenziert, 1 Demo laeuft, 2 Demo abgelaufen, 3 Code fuer eine neuere Version, -1 kein Code
	private static int licensedAsDemo = -1;

	private static Sapconn instance = null;

	/**
	 * Runs once when the class loads. Without a stored file the status stays -1, and a read or
	 * decode failure also leaves -1 and records PSC0017.
	 */
	static
	{
		// ein gespeicherter Code wird bei jedem Start erneut geprueft
		try {
			File file = getLicenceFile();
			// Trimmed so that a trailing newline in the file does not reach the Base64 decoding.
			if (file.exists()) licensedAsDemo = verifyLicence(new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());
		} catch (Exception e) {
			setLastErrorException("PSC0017 - Stored licence code could not be read: " + e.getMessage(), e);
		}
	}

	private Sapconn()
	{
		super();
	}

	/**
	 * Created lazily; the instance has no fields of its own, so every caller shares the static
	 * state.
	 */
	public static synchronized Sapconn getInstance()
	{
		if (instance == null) instance = new Sapconn();
		return instance;
	}

	public static void setDebug(boolean b) {
		debug = b;	}

	public static void setDebugRawRow(boolean b) {
		debugRawRow = b;	}

	public static void showDebug(String text)
	{
		// Nothing is printed unless one of the two flags is set.
		if (debug || debugRawRow) System.out.println("ProSAPCONN: " + text);
	}

	public static void setLastErrorException(String text, Exception e)
	{
		lastErrorDescription = text;
		lastException = e;
		// Each recorded error is also printed in debug mode.
		showDebug(text);
	}

	public static String getLastErrorDescription() {
		return lastErrorDescription;	}

	public static Exception getLastException() {
		return lastException;	}

	public static String replaceCaseInsensitive(String s, String find, String repl)
	{
		return replace(s, find, repl, true);
	}

	public static String replaceCaseInsensitiveOnlyOnce(String s, String find, String repl)
	{
		return replace(s, find, repl, false);
	}

	private static String replace(String s, String find, String repl, boolean all)
	{
		// Null input or an empty search string answers s unchanged; an empty find would otherwise
		// match at every position.
		if (s == null || find == null || find.length() == 0) return s;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		int i = 0;
		// Scans left to right, ignoring case, and resumes behind each match, so matches never
		// overlap. For example replace("aAa", "a", "x", true) gives xxx; with all false only the
		// first match is replaced, giving xAa.
		while (i + find.length() <= s.length()) {
			if (s.regionMatches(true, i, find, 0, find.length())) {
				sb.append(s.substring(pos, i)).append(repl);
				i += find.length();
				pos = i;
				if (!all) break;
			} else {
				i++;
			}
		}
		// The text after the last match, or all of s when nothing matched, is appended unchanged.
		return sb.append(s.substring(pos)).toString();
	}

	/**
	 * Verbindet sich mit dem SAP System; null, wenn das nicht gelingt.
	 */
	public Connection open(String client, String user, String password, String language, String host, String systemNumber)
	{
		showDebug("method open is called, host: " + host + ", system number: " + systemNumber + ", client: " + client);
		try {
			// Any exception while creating or connecting the client ends in the catch, and no
			// Connection is returned.
			JCO.Client jcoClient = JCO.createClient(client, user, password, language, host, systemNumber);
			jcoClient.connect();
			Connection con = new Connection();
			con.setClientSapClient(client);
			con.setClientUserID(user);
			con.setClientPassword(password);
			con.setClientLanguage(language);
			con.setClientHostIP(host);
			con.setClientSystemNumber(systemNumber);
			// The repository is built on this connected client, so function templates are looked
			// up in the system being called.
			con.setClient(jcoClient, new JCO.Repository("SAPCONN", jcoClient));
			return con;
		} catch (Exception e) {
			// The message names host, system number and client, but not user or password.
			setLastErrorException("PSC0001 - Connection to SAP failed (host " + host + ", system number " + systemNumber + ", client " + client + "): " + e.getMessage(), e);
			return null;
		}
	}

	private JCO.Function createFunction(Connection con, String name)
	{
		// Answers null for an unknown name. Only createBAPI checks for that; elsewhere the null
		// surfaces as an exception in the caller's general catch.
		IFunctionTemplate ft = con.getRepository().getFunctionTemplate(name);
		return ft == null ? null : ft.getFunction();
	}

	/**
	 * Die Felder der Tabelle aus dem Dictionary (DDIF_FIELDINFO_GET); null bei einem Fehler.
	 */
	public TableMetaData createTableMetaData(Connection con, String table)
	{
		showDebug("method createTableMetaData is called for table: " + table);
		try {
			JCO.Function f = createFunction(con, "DDIF_FIELDINFO_GET");
			// Only the first letter of the logon language is passed, upper-cased, defaulting to E
			// when none is set; for example de gives D.
			String lang = con.getClientLanguage() == null || con.getClientLanguage().length() == 0 ? "E" : con.getClientLanguage().substring(0, 1).toUpperCase();
			// The table name is trimmed and upper-cased both for this request and for the stored
			// metadata, so later RFC_READ_TABLE calls use the same form.
			f.getImportParameterList().setValue(table.trim().toUpperCase(), "TABNAME");
			f.getImportParameterList().setValue(lang, "LANGU");
			con.getClient().execute(f);
			return new TableMetaData(table.trim().toUpperCase(), f.getTableParameterList().getTable("DFIES_TAB"));
		} catch (JCO.AbapException e) {
			setLastErrorException("PSC0002 - Table not found in the SAP dictionary: " + table + " (" + e.getKey() + ")", e);
		} catch (Exception e) {
			setLastErrorException("PSC0003 - Metadata of table " + table + " could not be read: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Die Schluesselfelder der Tabelle in ihrer Reihenfolge (Name -> Beschreibung); null bei einem
	 * Fehler.
	 */
	public HashMap getTableMetaKeyFields(Connection con, String table)
	{
		TableMetaData tmd = createTableMetaData(con, table);
		if (tmd == null) return null;
		// A LinkedHashMap keeps the dictionary's field order, while the declared type stays
		// HashMap.
		HashMap keys = new LinkedHashMap();
		for (int i = 0; i < tmd.getFieldCount(); i++) {
			if (tmd.isKey(i)) keys.put(tmd.getName(i), tmd.getDescription(i));
		}
		return keys;
	}

	/**
	 * Liest den ersten Block der Tabelle; selectedFields durch Komma getrennt (leer: alle Felder),
	 * maxRows 0 = alle Zeilen, blockSizeKB die Groesse eines Blocks. Eine Auswahl breiter als eine
	 * Zeile von RFC_READ_TABLE wird in Feldgruppen gelesen. null bei einem Fehler.
	 */
	public TableRead createTableRead(Connection con, String table, String selectedFields, String where, int skipRows, int maxRows, int blockSizeKB)
	{
		showDebug("method createTableRead is called for table: " + table + ", where: " + where);
		TableMetaData tmd = createTableMetaData(con, table);
		if (tmd == null) return null;

		ArrayList names = new ArrayList();
		// Names are trimmed and upper-cased, and empty entries such as a trailing comma are
		// skipped. An unknown name fails the whole read with PSC0027 and no exception. Null or
		// empty input leaves names empty, which selects every field.
		if (selectedFields != null) {
			String[] split = selectedFields.split(",");
			for (int i = 0; i < split.length; i++) {
				String name = split[i].trim().toUpperCase();
				if (name.length() == 0) continue;
				if (tmd.getIndex(name) < 0) {
					setLastErrorException("PSC0027 - Field " + name + " not found in table " + tmd.getTablename(), null);
					return null;
				}
				names.add(name);
			}
		}

		// Feldgruppen von hoechstens einer Zeilenbreite
		ArrayList groups = new ArrayList();
		ArrayList group = new ArrayList();
		int groupWidth = 0;
		int rowWidth = 0;
		// Fields are taken in table order, not in the order listed, and a duplicate name reads its
		// field once. A new group starts when the next field would pass 512 characters, so each
		// group fits one WA row. Output lengths 300, 200 and 100 give the groups {300, 200} and
		// {100}.
		for (int i = 0; i < tmd.getFieldCount(); i++) {
			if (names.isEmpty() || names.contains(tmd.getName(i))) {
				int len = tmd.getOutputLength(i);
				if (!group.isEmpty() && groupWidth + len > MAX_ROW_WIDTH) {
					groups.add(group);
					group = new ArrayList();
					groupWidth = 0;
				}
				group.add(new Integer(i));
				groupWidth += len;
				rowWidth += len;
			}
		}
		// The last group is always added, even when it is empty.
		groups.add(group);

		// Rows per block come from the full selected width, not the group width: 1000 KB with
		// rowWidth 600 gives 1024000 / 600 = 1706 rows. Divisor and result are at least 1, so even
		// a tiny block size reads one row per block.
		int rowsPerBlock = Math.max(1, blockSizeKB * 1024 / Math.max(1, rowWidth));
		TableRead read = new TableRead(tmd, groups, splitOptions(where), skipRows, maxRows, rowsPerBlock);
		// The first block is loaded here, so the caller gets rows straight away; a failed first
		// load answers null instead of an empty read.
		if (!loadBlock(con, read)) return null;
		return read;
	}

	/**
	 * Ersetzt den Block durch den naechsten; bei einem Fehler ist der Block leer.
	 */
	public void loadNextBlock(Connection con, TableRead read)
	{
		showDebug("method loadNextBlock is called.");
		loadBlock(con, read);
	}

	/**
	 * Ruft RFC_READ_TABLE fuer jede Feldgruppe und fuegt die Zeilen nach ihrer Position zusammen.
	 */
	private boolean loadBlock(Connection con, TableRead read)
	{
		TableMetaData tmd = read.getTableMetaData();
		// The row count is taken once and used for every group, then stored with the block by
		// setBlock.
		int rowCount = read.getNextRowCount();
		ArrayList rows = new ArrayList();
		try {
			for (int g = 0; g < read.getGroups().size(); g++) {
				ArrayList group = (ArrayList) read.getGroups().get(g);
				// A new function for each group, since each call fills its own OPTIONS and FIELDS
				// tables and answers its own DATA.
				JCO.Function f = createFunction(con, "RFC_READ_TABLE");
				f.getImportParameterList().setValue(tmd.getTablename(), "QUERY_TABLE");
				f.getImportParameterList().setValue(read.getNextRowSkips(), "ROWSKIPS");
				f.getImportParameterList().setValue(rowCount, "ROWCOUNT");
				JCO.Table options = f.getTableParameterList().getTable("OPTIONS");
				// The where clause rows are repeated for every group, so each group filters by the
				// same condition.
				for (int i = 0; i < read.getOptions().length; i++) {
					options.appendRow();
					options.setValue(read.getOptions()[i], "TEXT");
				}
				JCO.Table fields = f.getTableParameterList().getTable("FIELDS");
				for (int j = 0; j < group.size(); j++) {
					fields.appendRow();
					fields.setValue(tmd.getName(((Integer) group.get(j)).intValue()), "FIELDNAME");
				}
				con.getClient().execute(f);

				JCO.Table data = f.getTableParameterList().getTable("DATA");
				// A group with no rows adds nothing. If the first group is empty, later groups
				// find no row arrays and their data is dropped by the break below.
				if (data.isEmpty()) continue;
				data.firstRow();
				int r = 0;
				do {
					String wa = data.getString("WA");
					if (debugRawRow) System.out.println("ProSAPCONN raw row: " + wa);
					String[] row;
					// The first group creates one array per row, sized for every table field, so
					// unselected fields stay null. Later groups fill the same arrays by row
					// position r and stop at rows the first group did not return.
					if (g == 0) {
						row = new String[tmd.getFieldCount()];
						rows.add(row);
					} else if (r < rows.size()) {
						row = (String[]) rows.get(r);
					} else {
						break;
					}
					fields.firstRow();
					for (int j = 0; j < group.size(); j++) {
						// After the call FIELDS holds each field's OFFSET and LENGTH within WA, in
						// append order, so the j-th FIELDS row matches the j-th group entry. Both
						// bounds are clipped to WA's length: offset 10 and length 5 on a
						// 12-character WA give two characters.
						int offset = Math.min(fields.getInt("OFFSET"), wa.length());
						int end = Math.min(offset + fields.getInt("LENGTH"), wa.length());
						row[((Integer) group.get(j)).intValue()] = wa.substring(offset, end);
						fields.nextRow();
					}
					r++;
				} while (data.nextRow());
			}
		} catch (JCO.AbapException e) {
			setLastErrorException("PSC0004 - Table " + tmd.getTablename() + " could not be read (" + e.getKey() + "): " + e.getMessage(), e);
			// On failure the block becomes empty with count 0, so a loop over isEmpty, as in
			// TableMetaExtra.read, ends; rows merged so far are discarded.
			read.setBlock(new ArrayList(), 0);
			return false;
		} catch (Exception e) {
			setLastErrorException("PSC0004 - Table " + tmd.getTablename() + " could not be read: " + e.getMessage(), e);
			read.setBlock(new ArrayList(), 0);
			return false;
		}
		read.setBlock(rows, rowCount);
		return true;
	}

	/**
	 * Teilt die Where-Clause in OPTIONS-Zeilen von hoechstens 72 Zeichen; Zeilenumbrueche zaehlen
	 * als Leerzeichen, geteilt wird an einem Leerzeichen ausserhalb eines Literals.
	 */
	static String[] splitOptions(String where)
	{
		ArrayList lines = new ArrayList();
		if (where != null) {
			// Line breaks and tabs become spaces first, so the cut only has to look for spaces.
			String text = where.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
			while (text.length() > OPTIONS_LINE_LENGTH) {
				int cut = -1;
				boolean quoted = false;
				// Looks at positions 0 to 72 inclusive and keeps the last space outside quotes; a
				// cut at 72 still fits, because the trim drops that space. Each quote toggles the
				// literal state, so a doubled quote inside a literal leaves it unchanged.
				for (int i = 0; i <= OPTIONS_LINE_LENGTH; i++) {
					char c = text.charAt(i);
					if (c == '\'') quoted = !quoted;
					else if (c == ' ' && !quoted) cut = i;
				}
				// ein Literal laenger als eine Zeile laesst sich nicht an einem Leerzeichen teilen
				if (cut <= 0) cut = OPTIONS_LINE_LENGTH;
				lines.add(text.substring(0, cut));
				// The trim removes the space at the cut, so no row starts with a blank.
				text = text.substring(cut).trim();
			}
			// A null or all-blank where clause answers an empty array, so no OPTIONS rows are
			// sent.
			if (text.length() > 0) lines.add(text);
		}
		return (String[]) lines.toArray(new String[lines.size()]);
	}

	/**
	 * Die Funktion mit diesem Namen, noch nicht ausgefuehrt; null, wenn SAP sie nicht kennt.
	 */
	public BAPI createBAPI(Connection con, String name)
	{
		showDebug("method createBAPI is called for: " + name);
		try {
			// The lookup uses the trimmed, upper-cased name, but the BAPI keeps the name as given,
			// which later messages show.
			JCO.Function f = createFunction(con, name.trim().toUpperCase());
			if (f == null) {
				setLastErrorException("PSC0014 - BAPI not found in SAP: " + name, null);
				return null;
			}
			return new BAPI(name, f);
		} catch (Exception e) {
			setLastErrorException("PSC0014 - BAPI " + name + " could not be created: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Executes the function with whatever import values the caller set on getBapiFunction; results
	 * are then read from that same function object.
	 */
	public boolean runBAPI(Connection con, BAPI bapi)
	{
		showDebug("method runBAPI is called for: " + bapi.getName());
		try {
			con.getClient().execute(bapi.getBapiFunction());
			return true;
		} catch (JCO.AbapException e) {
			setLastErrorException("PSC0015 - BAPI " + bapi.getName() + " raised the exception " + e.getKey() + ": " + e.getMessage(), e);
		} catch (Exception e) {
			setLastErrorException("PSC0015 - BAPI " + bapi.getName() + " failed: " + e.getMessage(), e);
		}
		return false;
	}

	public static boolean isLicensed()
	{
		// Only full (0) and running demo (1) count as licensed; expired, newer-version and missing
		// codes do not.
		return licensedAsDemo == 0 || licensedAsDemo == 1;
	}

	public static int getLicensedAsDemo()
	{
		return licensedAsDemo;
	}

	/**
	 * Prueft einen Lizenzcode; ein angenommener Code (voll oder laufende Demo) wird im .kettle
	 * Verzeichnis des Benutzers gespeichert.
	 */
	public boolean checkLicensed(String code)
	{
		showDebug("method checkLicensed is called.");
		// An unreadable code, such as bad Base64 or a wrong key format, counts as invalid; its
		// exception is only shown in debug mode.
		int state = -1;
		try {
			state = verifyLicence(code.trim());
		} catch (Exception e) {
			showDebug("licence code not readable: " + e.getMessage());
		}
		if (state < 0) {
			setLastErrorException("PSC0018 - Licence code is not valid for this computer (" + Const.getMACAddress() + ")", null);
			return false;
		}
		// Any verified code, even an expired demo or one for a newer version, replaces the status,
		// but only states 0 and 1 are stored and answer true.
		licensedAsDemo = state;
		if (state != 0 && state != 1) return false;
		try {
			File file = getLicenceFile();
			// Creates the .kettle folder if missing. A failure to store is recorded as PSC0022,
			// but the code is still accepted for this run.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			out.write(code.trim().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			setLastErrorException("PSC0022 - Licence code could not be stored: " + e.getMessage(), e);
		}
		return true;
	}

	private static File getLicenceFile()
	{
		return new File(System.getProperty("user.home") + File.separator + ".kettle" + File.separator + "prosapconn.licence");
	}

	/**
	 * Ein Code ist "Daten.Signatur" (Base64); die Daten sind "MAC;F oder D;Version;Ablaufdatum
	 * yyyyMMdd". Antwortet mit dem Lizenzstatus, -1 fuer einen ungueltigen Code.
	 */
	private static int verifyLicence(String code) throws Exception
	{
		int dot = code.indexOf('.');
		if (dot < 0) return -1;
		// Both parts of the code use URL-safe Base64, while the key uses standard Base64. The
		// signature is verified before any field is read.
		byte[] payload = Base64.getUrlDecoder().decode(code.substring(0, dot));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(VENDOR_PUBLIC_KEY))));
		signature.update(payload);
		if (!signature.verify(Base64.getUrlDecoder().decode(code.substring(dot + 1)))) return -1;

		String[] data = new String(payload, "UTF-8").split(";", -1);
		// Exactly four fields are required, and the MAC address must equal this computer's,
		// ignoring case; otherwise the code answers -1.
		if (data.length != 4 || !data[0].equalsIgnoreCase(Const.getMACAddress())) return -1;
		String[] version = data[2].split("\\.");
		// Version 2.3 gives 2 * 100 + 3 = 203, equal to LICENCE_VERSION and accepted, while 2.4
		// gives 204 and answers 3; a missing minor counts as 0.
		if (Integer.parseInt(version[0]) * 100 + (version.length > 1 ? Integer.parseInt(version[1]) : 0) > LICENCE_VERSION) return 3;
		// F is a full licence and ignores the expiry date; any other type is a demo.
		if (data[1].equals("F")) return 0;
		// yyyyMMdd strings sort in date order, and the demo still runs on its last day, since
		// equality answers 1.
		return data[3].compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) >= 0 ? 1 : 2;
	}
}
