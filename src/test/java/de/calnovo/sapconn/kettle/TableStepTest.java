/*
 * Runs the table step, and for some checks the BAPI step, through SapFixture.run, which takes a
 * meta, a host, input rows keyed by step name and an output step name and returns the step; output
 * rows are read from its rowset. Every test starts licensed (setLicence(0)) and ends unlicensed.
 * The tests cover block reading, inner and outer joins on input rows, field layouts, step checks,
 * row-level logging, failures with their PSC codes, and refusal without a licence.
 */
package de.calnovo.sapconn.kettle;

import static de.calnovo.sapconn.SapFixture.errorLog;
import static de.calnovo.sapconn.SapFixture.row;
import static de.calnovo.sapconn.SapFixture.rows;
import static de.calnovo.sapconn.SapFixture.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.ibridge.kettle.core.CheckResult;
import be.ibridge.kettle.core.DBCache;
import be.ibridge.kettle.core.DBCacheEntry;
import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.value.Value;
import be.ibridge.kettle.trans.step.BaseStep;

import de.calnovo.sapconn.SapFixture;
import de.calnovo.sapconn.Sapconn;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The table step (SapconnMeta, SapconnWork) run as the host runs it.
 */
public class TableStepTest
{
	@Before
	public void licensed() throws Exception
	{
		SapFixture.setLicence(0);
	}

	@After
	public void unlicensed() throws Exception
	{
		SapFixture.setLicence(-1);
	}

	private static SapconnMeta meta(String table, String fields, String where) throws Exception
	{
		// setOptionClause parses the clause, so this helper itself throws for a malformed clause,
		// as the last two cases of failuresStopTheStepWithAnError show.
		SapconnMeta meta = new SapconnMeta();
		meta.setSelectedConnection("SAP");
		meta.setTablename(table);
		meta.setSelectedFields(fields);
		meta.setOptionClause(where);
		return meta;
	}

	private static List output(BaseStep step)
	{
		// Asserted first, so a failed step is not mistaken for empty output.
		assertEquals(0, step.getErrors());
		return step.getOutputRowSet("Output");
	}

	@Test
	public void readsTableBlockByBlock() throws Exception
	{
		// The clause spans two lines joined by OR.
		SapconnMeta meta = meta("MARA", "MATNR, ERSDA, ERZET, BRGEW, ZZFACTOR", "MTART = 'FERT' OR\nMTART = 'HAWA'");
		meta.setSkipRows(1);
		meta.setMaxRows(3);
		// 0 KB: one row per block, so the rows come in three blocks
		meta.setBlockSize(0);
		List rows = output(run(meta, "localhost", Collections.emptyMap(), "Output"));
		// One skipped row, then at most 3 rows, so M-1001 comes first and M-4001 last.
		assertEquals(3, rows.size());
		Row first = (Row) rows.get(0);
		assertArrayEquals(new String[] { "MATNR", "ERSDA", "ERZET", "BRGEW", "ZZFACTOR" }, first.getFieldNames());
		assertEquals("M-1001", first.getString("MATNR", null));
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20020704"), first.searchValue("ERSDA").getDate());
		assertEquals(Value.VALUE_TYPE_BIGNUMBER, first.searchValue("BRGEW").getType());
		// BigDecimal.equals compares the scale too, so BRGEW must keep three decimals.
		assertEquals(new BigDecimal("12.600"), first.searchValue("BRGEW").getBigNumber());
		assertEquals(0.5, first.getNumber("ZZFACTOR", 0), 0d);
		assertEquals("M-4001", ((Row) rows.get(2)).getString("MATNR", null));

		// With dates as strings, ERSDA and ERZET stay raw texts: "20020704" and "143005".
		meta.setDateAsString(true);
		first = (Row) output(run(meta, "localhost", Collections.emptyMap(), "Output")).get(0);
		assertEquals(Value.VALUE_TYPE_STRING, first.searchValue("ERSDA").getType());
		assertEquals("20020704", first.getString("ERSDA", null));
		assertEquals("143005", first.getString("ERZET", null));
	}

	@Test
	public void joinsEveryInputRowInnerAndOuter() throws Exception
	{
		// The lower-case [matnr] still binds to the input field MATNR.
		SapconnMeta meta = meta("MAKT", "MAKTX", "MATNR = [matnr] AND SPRAS = [LANGU|E]");
		List input = rows(row("MATNR, LANGU", "M-1000", "D"), row("MATNR, LANGU", "M-9999", "E"), row("MATNR, LANGU", "M-3000", "E"));
		List rows = output(run(meta, "localhost", Collections.singletonMap("Input", input), "Output"));
		// Inner join: M-9999 has no text and is dropped; each output row is the input row followed
		// by MAKTX.
		assertEquals(2, rows.size());
		assertEquals("[MATNR=M-1000, LANGU=D, MAKTX=Pumpe, komplett]", rows.get(0).toString());
		assertEquals("[MATNR=M-3000, LANGU=E, MAKTX=Coolant]", rows.get(1).toString());

		meta.setOuterJoin(true);
		// Fresh input rows for the second run.
		input = rows(row("MATNR, LANGU", "M-1000", "D"), row("MATNR, LANGU", "M-9999", "E"), row("MATNR, LANGU", "M-3000", "E"));
		rows = output(run(meta, "localhost", Collections.singletonMap("Input", input), "Output"));
		assertEquals(3, rows.size());
		// Outer join keeps input order, so the unmatched M-9999 stays second, with MAKTX null.
		Row unmatched = (Row) rows.get(1);
		assertEquals("M-9999", unmatched.getString("MATNR", null));
		assertTrue(unmatched.searchValue("MAKTX").isNull());
	}

	@Test
	public void describesOutputLayoutOfBothSteps() throws Exception
	{
		SapconnMeta meta = meta("MARA", "MATNR, BRGEW, ZZSTOCK, ZZFACTOR", null);
		meta.setDatabasesList(SapFixture.transMeta("localhost").getDatabases());
		// No clause and no input row; the layout comes from the table's field descriptions.
		Row fields = meta.getFields(new Row(), "SAP_MARA", null);
		assertArrayEquals(new String[] { "MATNR", "BRGEW", "ZZSTOCK", "ZZFACTOR" }, fields.getFieldNames());
		assertEquals("Material number [CHAR/String]", fields.getValue(0).getOrigin());
		assertEquals(18, fields.getValue(0).getLength());
		assertEquals(Value.VALUE_TYPE_BIGNUMBER, fields.getValue(1).getType());
		// BRGEW becomes a big number of length 26 with precision 3; ZZSTOCK an integer of length
		// 10.
		assertEquals(26, fields.getValue(1).getLength());
		assertEquals(3, fields.getValue(1).getPrecision());
		assertEquals(Value.VALUE_TYPE_INTEGER, fields.getValue(2).getType());
		assertEquals(10, fields.getValue(2).getLength());
		assertEquals(Value.VALUE_TYPE_NUMBER, fields.getValue(3).getType());
		// The very same Row object must come back from the cache under this connection and key
		// text.
		assertSame(fields, DBCache.getInstance().get(new DBCacheEntry("localhost", "800, localhost, 00, MARA")));

		SapBAPIMeta bapi = new SapBAPIMeta();
		bapi.setDatabasesList(SapFixture.transMeta("localhost").getDatabases());
		bapi.setSelectedConnection("SAP");
		bapi.setBapiFunctionName("BAPI_COMPANYCODE_GETDETAIL");
		fields = bapi.getFields(new Row(), "SAP_BAPI", null);
		// Export structure fields are prefixed with the structure name and an underscore, followed
		// by the RETURN fields.
		assertEquals("[COMPANYCODEDETAIL_COMP_CODE, COMPANYCODEDETAIL_COMP_NAME, COMPANYCODEDETAIL_CITY, COMPANYCODEDETAIL_COUNTRY, COMPANYCODEDETAIL_CURRENCY, COMPANYCODEDETAIL_LANGU, RETURN_TYPE, RETURN_CODE, RETURN_MESSAGE]",
			java.util.Arrays.asList(fields.getFieldNames()).toString());
	}

	@Test
	public void checksCompareWhatTheStepsNeedWithTheirInput() throws Exception
	{
		SapconnMeta meta = meta("MAKT", "MAKTX", "MATNR = [MATNR]");
		Row prev = row("MATNR", "M-1000");
		ArrayList remarks = new ArrayList();
		// Each check call adds one remark, so remark i belongs to call i.
		meta.check(remarks, null, prev, null, null, null);
		// The clause references [MATNR] but the input has no fields: PSC0023.
		meta.check(remarks, null, new Row(), null, null, null);
		meta.setOptionClause("SPRAS = 'E'");
		// Input present but the clause references none of it: PSC0024.
		meta.check(remarks, null, prev, null, null, null);
		// No input and no references is OK.
		meta.check(remarks, null, null, null, null, null);
		int[] types = { CheckResult.TYPE_RESULT_OK, CheckResult.TYPE_RESULT_ERROR, CheckResult.TYPE_RESULT_ERROR, CheckResult.TYPE_RESULT_OK };
		for (int i = 0; i < types.length; i++) assertEquals(((CheckResult) remarks.get(i)).getText(), types[i], ((CheckResult) remarks.get(i)).getType());
		assertTrue(((CheckResult) remarks.get(1)).getText().startsWith("PSC0023"));
		assertTrue(((CheckResult) remarks.get(2)).getText().startsWith("PSC0024"));

		remarks.clear();
		SapBAPIMeta bapi = new SapBAPIMeta();
		// Passes because BAPI_IN is among the input steps; only BAPI_IN_OPTIONS gives PSC0025.
		bapi.check(remarks, null, prev, new String[] { "Input", "BAPI_IN" }, null, null);
		bapi.check(remarks, null, prev, new String[] { "BAPI_IN_OPTIONS" }, null, null);
		assertEquals(CheckResult.TYPE_RESULT_OK, ((CheckResult) remarks.get(0)).getType());
		assertEquals(CheckResult.TYPE_RESULT_ERROR, ((CheckResult) remarks.get(1)).getType());
		assertTrue(((CheckResult) remarks.get(1)).getText().startsWith("PSC0025"));
	}

	@Test
	public void rowLevelPrintsTheRawRowsAndBasicLevelNone() throws Exception
	{
		String rowLevel = SapFixture.host("run", "example/mara-read.ktr", "level=Rowlevel");
		String basic = SapFixture.host("run", "example/mara-read.ktr");
		assertTrue(rowLevel, rowLevel.indexOf("ProSAPCONN raw row: M-1001") >= 0);
		// The basic level prints no raw rows but still reports the row count.
		assertEquals(basic, -1, basic.indexOf("ProSAPCONN raw row"));
		assertTrue(basic, basic.indexOf("Rows from SAP_MARA to Output: 3") >= 0);
	}

	@Test
	public void failuresStopTheStepWithAnError() throws Exception
	{
		// An unknown table stops the step with one error and PSC0002.
		BaseStep step = run(meta("ZNOSUCH", null, null), "localhost", Collections.emptyMap(), "Output");
		assertEquals(1, step.getErrors());
		assertTrue(Sapconn.getLastErrorDescription().startsWith("PSC0002"));

		// An unreachable host gives PSC0001.
		step = run(meta("MARA", null, null), "sapserver.example.com", Collections.emptyMap(), "Output");
		assertEquals(1, step.getErrors());
		assertTrue(Sapconn.getLastErrorDescription().startsWith("PSC0001"));

		final SapconnMeta join = meta("MAKT", "MAKTX", "MATNR = [MATERIAL]");
		// A clause referencing MATERIAL, absent from the input row, logs PSC0019.
		String log = errorLog(() -> run(join, "localhost", Collections.singletonMap("Input", rows(row("MATNR", "M-1000"))), "Output"));
		assertTrue(log, log.indexOf("PSC0019") >= 0);

		try {
			// The unclosed quote is refused inside setOptionClause.
			meta("MARA", null, "MTART = 'FERT");
			fail("unclosed quotation mark");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("PSC0020"));
		}
		try {
			meta("MARA", null, "MATNR = [MATNR");
			fail("unclosed bracket");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("PSC0021"));
		}
	}

	@Test
	public void stepsRefuseToStartWithoutLicence() throws Exception
	{
		// Overrides the @Before licence for this test only.
		SapFixture.setLicence(-1);
		final SapBAPIMeta bapi = new SapBAPIMeta();
		bapi.setSelectedConnection("SAP");
		bapi.setBapiFunctionName("BAPI_COMPANYCODE_GETDETAIL");
		String log = errorLog(() -> run(meta("MARA", null, null), "localhost", Collections.emptyMap(), "Output"))
			+ errorLog(() -> run(bapi, "localhost", Collections.singletonMap("BAPI_IN", rows(row("COMPANYCODEID", "1000"))), "BAPI_OUT"));
		// Splitting with limit -1 keeps trailing pieces, so pieces minus one counts occurrences:
		// PSC0039 once from each step.
		assertEquals(2, log.split("PSC0039", -1).length - 1);
		assertFalse(Sapconn.isLicensed());
	}
}
