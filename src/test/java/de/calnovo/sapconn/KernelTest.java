/*
 * Tests the kernel against the SAP system that SapFixture.open reaches at localhost. It covers
 * cutting a WHERE clause into option lines, block-wise reading through createTableRead and
 * loadNextBlock, field groups for wide tables, the typed getters of TableRead, the function module
 * search, failures answered by null plus a message, the licence check and placeholder replacement.
 * The helper matnrs walks a TableRead as a caller must: firstRow, then nextRow until false, then
 * loadNextBlock only while isMoreData holds.
 */
package de.calnovo.sapconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The rules the steps rest on, in the kernel against the stand-in SAP system.
 */
public class KernelTest
{
	/**
	 * One shared kernel instance from getInstance serves every test method.
	 */
	private final Sapconn sc = Sapconn.getInstance();

	@Test
	public void whereClauseIsCutIntoOptionLinesOutsideLiterals()
	{
		// The literal is long enough that a naive cut at a fixed width would fall inside it, and
		// the newline checks that line breaks count as blanks.
		String where = "MTART = 'FERT' OR MATKL = 'a literal with blanks that crosses the line end' AND\nBRGEW > 10";
		String[] lines = Sapconn.splitOptions(where);
		assertTrue(lines.length > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], lines[i].length() <= 72);
			// An even number of quotes on each line proves that no cut falls inside a literal.
			assertEquals(lines[i], 0, lines[i].replaceAll("[^']", "").length() % 2);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		// Joining with one blank gives back the clause, so each cut swallowed exactly one blank or
		// newline and changed nothing else.
		assertEquals(where.replace('\n', ' '), joined.toString());
		// the stand-in runs the lines joined as its WHERE clause
		Connection con = SapFixture.open("localhost");
		TableRead read = sc.createTableRead(con, "MARA", "MATNR", "MTART = 'HAWA' AND MATNR <> 'a literal with blanks that crosses the line end of OPTIONS'", 0, 0, 10);
		// Passing -1 skips the per-block row count check in matnrs.
		assertEquals("[M-4000, M-4001]", matnrs(con, read, -1).toString());
	}

	@Test
	public void readsBlockAfterBlockWithSkipAndMaximumRows()
	{
		Connection con = SapFixture.open("localhost");
		// a block size of 0 KB gives one row per block
		TableRead read = sc.createTableRead(con, "MARA", "matnr, mtart", null, 2, 3, 0);
		// With skip 2 and maximum 3, the blocks are asked for with ROWSKIPS 2, 3 and 4 (skipRows
		// plus rowsRead). After the third row rowsRead reaches maxRows, so setBlock clears
		// moreData and matnrs stops.
		assertEquals("[M-2000, M-2001, M-3000]", matnrs(con, read, 1).toString());
		// all fields: 1 KB holds 7 rows of MARA
		read = sc.createTableRead(con, "MARA", "", null, 0, 0, 1);
		// Eight rows with seven per block: the first block is full, so moreData stays true. The
		// second holds one row, 1 < 7, so moreData is false. matnrs does not check the size of
		// that last block.
		assertEquals(8, matnrs(con, read, 7).size());
		// All MARA fields fit into one field group, so there is a single RFC_READ_TABLE call per
		// block.
		assertFalse(read.isSplittedQuery());
	}

	@Test
	public void wideSelectionIsReadInFieldGroupsJoinedByPosition()
	{
		Connection con = SapFixture.open("localhost");
		TableRead read = sc.createTableRead(con, "ZSTANDIN_WIDE", null, "ZKEY <> 'W001'", 0, 0, 100);
		// The selection needs more than one field group, each read by its own call.
		assertTrue(read.isSplittedQuery());
		TableMetaData tmd = Sapconn.getInstance().createTableMetaData(con, "ZSTANDIN_WIDE");
		read.firstRow();
		assertEquals("W002", read.getString(1));
		assertEquals(new BigDecimal("-42.50"), read.getBigDecimal(3));
		assertEquals("TEXT3", tmd.getName(6));
		// TEXT3 comes from a later group than ZKEY, and its value starting with the row's key
		// shows the groups' rows were joined by position.
		assertTrue(read.getString(6).startsWith("W002"));
		assertTrue(read.nextRow());
		assertEquals("W003", read.getString(1));
		assertTrue(read.getString(6).startsWith("W003"));
		assertFalse(read.nextRow());
	}

	@Test
	public void gettersConvertSapValues() throws Exception
	{
		Connection con = SapFixture.open("localhost");
		TableMetaData tmd = sc.createTableMetaData(con, "MARA");
		TableRead read = sc.createTableRead(con, "MARA", null, "MATNR IN ('M-2001', 'M-4000')", 0, 0, 10);
		read.firstRow();
		// M-2001 comes first, and its initial ERSDA makes getDate return null instead of throwing.
		assertNull(read.getDate(tmd.getIndex("ERSDA")));
		assertEquals("ROH", read.getString(tmd.getIndex("MTART")));
		read.nextRow();
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20061224"), read.getDate(tmd.getIndex("ERSDA")));
		assertEquals(new SimpleDateFormat("HHmmss").parse("120000"), read.getTime(tmd.getIndex("ERZET")));
		// getNumberText moves SAP's trailing sign to the front, so a raw "0.125-" becomes
		// "-0.125".
		assertEquals(new BigDecimal("-0.125"), read.getBigDecimal(tmd.getIndex("NTGEW")));
		assertEquals(1000L, read.getLong(tmd.getIndex("ZZSTOCK")));
		assertEquals(1.0E10, read.getDouble(tmd.getIndex("ZZFACTOR")), 0d);
		try {
			// Long.parseLong rejects the double's text, so the caller must fall back to getDouble.
			read.getLong(tmd.getIndex("ZZFACTOR"));
			fail("a float is no integer");
		} catch (NumberFormatException e) {
			// the converter then reads the double
		}
		// The same field read through a connection logged on in DE gives the German description;
		// tmd from the EN connection only supplies the index.
		assertEquals("Bruttogewicht", sc.createTableMetaData(Sapconn.getInstance().open("800", "DEMO", "demo", "DE", "localhost", "00"), "MARA").getDescription(tmd.getIndex("BRGEW")));
	}

	@Test
	public void findsOnlyRemoteEnabledFunctionModulesWithTheirTexts()
	{
		Connection con = SapFixture.open("localhost");
		// The TreeMap keeps the names sorted; each value is a String[] whose element 1 is the
		// short text.
		TreeMap found = TableMetaExtra.findFunctionsByName(con, "*", null, 1000);
		assertEquals("[BAPI_COMPANYCODE_GETDETAIL, DDIF_FIELDINFO_GET, RFC_READ_TABLE]", found.keySet().toString());
		assertEquals("Company code, read details", ((String[]) found.get("BAPI_COMPANYCODE_GETDETAIL"))[1]);
		assertEquals("External access to tables via RFC", ((String[]) found.get("RFC_READ_TABLE"))[1]);
		// The lowercase pattern still finds RFC_READ_TABLE, and the DE language gives the German
		// text.
		found = TableMetaExtra.findFunctionsByName(con, "rfc", "DE", 0);
		assertEquals("Externer Zugriff auf Tabellen über RFC", ((String[]) found.get("RFC_READ_TABLE"))[1]);
	}

	@Test
	public void failuresAnswerNullWithTheirMessage()
	{
		// A failed open returns null, and the message code is read from the static last-error
		// description.
		assertNull(SapFixture.open("sapserver.example.com"));
		assertTrue(Sapconn.getLastErrorDescription(), Sapconn.getLastErrorDescription().startsWith("PSC0001"));
		Connection con = SapFixture.open("localhost");
		assertNull(sc.createTableRead(con, "ZNOSUCH", null, null, 0, 0, 10));
		assertTrue(Sapconn.getLastErrorDescription().startsWith("PSC0002"));
		// The invalid operator makes RFC_READ_TABLE raise OPTION_NOT_VALID, reported under PSC0004
		// with that exception name.
		assertNull(sc.createTableRead(con, "MARA", "MATNR", "MATNR EQUALS 'X'", 0, 0, 10));
		assertTrue(Sapconn.getLastErrorDescription(), Sapconn.getLastErrorDescription().startsWith("PSC0004") && Sapconn.getLastErrorDescription().indexOf("OPTION_NOT_VALID") > 0);
		assertNull(sc.createBAPI(con, "Z_NO_SUCH_FUNCTION"));
		assertTrue(Sapconn.getLastErrorDescription().startsWith("PSC0014"));
		// The brackets of the key set's text are stripped, leaving the sorted key field names.
		assertEquals("MANDT, MATNR, SPRAS", sc.getTableMetaKeyFields(con, "MAKT").keySet().toString().replaceAll("[\\[\\]]", ""));
	}

	@Test
	public void wrongLicenceCodeIsRefused() throws Exception
	{
		SapFixture.setLicence(-1);
		String forged = Base64.getUrlEncoder().encodeToString("00-00-00-00-00-00;F;2.3;".getBytes("UTF-8")) + "." + Base64.getUrlEncoder().encodeToString(new byte[256]);
		// Neither a code in the two-part Base64 form nor plain text is accepted, and the refused
		// checks leave the state set by setLicence(-1).
		assertFalse(sc.checkLicensed(forged));
		assertFalse(sc.checkLicensed("no code at all"));
		assertFalse(Sapconn.isLicensed());
		assertEquals(-1, Sapconn.getLicensedAsDemo());
	}

	@Test
	public void placeholdersAreReplacedIgnoringCase()
	{
		// The placeholder matches every occurrence regardless of case.
		assertEquals("MATNR = 'A' AND X = 'A'", Sapconn.replaceCaseInsensitive("MATNR = [matnr] AND X = [MATNR]", "[Matnr]", "'A'"));
		// Only the first underscore is replaced.
		assertEquals("COMPANY1CODE_ID", Sapconn.replaceCaseInsensitiveOnlyOnce("COMPANY_CODE_ID", "_", "1"));
	}

	/**
	 * The MATNR of every row, block after block; rowsPerBlock (when not -1) is checked for every
	 * full block.
	 */
	private List matnrs(Connection con, TableRead read, int rowsPerBlock)
	{
		// The getters take the index in the table's metadata, so MATNR's index comes from MARA's
		// TableMetaData.
		int matnr = sc.createTableMetaData(con, "MARA").getIndex("MATNR");
		List result = new ArrayList();
		while (!read.isEmpty()) {
			int inBlock = 0;
			read.firstRow();
			do {
				result.add(read.getString(matnr));
				inBlock++;
			} while (read.nextRow());
			// Breaking before the size check leaves the last, possibly partial, block unchecked.
			if (!read.isMoreData()) break;
			if (rowsPerBlock >= 0) assertEquals(rowsPerBlock, inBlock);
			// loadNextBlock replaces the block, and the next loop pass starts it again at
			// firstRow.
			sc.loadNextBlock(con, read);
		}
		return result;
	}
}
