/*
 * Runs the BAPI step through SapFixture.run with the licence state set to licensed, feeding import
 * values and table lines through input hops and reading exports from output hops. Structure
 * exports come back as one row whose fields are named structure_field. Table parameters travel on
 * hops named after the table. An empty input or an unknown function counts as a step error.
 */
package de.calnovo.sapconn.kettle;

import static de.calnovo.sapconn.SapFixture.row;
import static de.calnovo.sapconn.SapFixture.rows;
import static de.calnovo.sapconn.SapFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.trans.step.BaseStep;

import de.calnovo.sapconn.SapFixture;
import de.calnovo.sapconn.Sapconn;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The BAPI step (SapBAPIMeta, SapBAPIWork) run as the host runs it.
 */
public class BapiStepTest
{
	@Before
	public void licensed() throws Exception
	{
		// The step checks the licence, so every test starts from the licensed state.
		SapFixture.setLicence(0);
	}

	@After
	public void unlicensed() throws Exception
	{
		// Restoring the unlicensed state keeps other test classes from seeing a licence.
		SapFixture.setLicence(-1);
	}

	private static SapBAPIMeta meta(String function) throws Exception
	{
		SapBAPIMeta meta = new SapBAPIMeta();
		// "SAP" is the name of the connection that SapFixture.transMeta adds to the
		// transformation.
		meta.setSelectedConnection("SAP");
		meta.setBapiFunctionName(function);
		return meta;
	}

	@Test
	public void exportsStructuresAsOneRow() throws Exception
	{
		BaseStep step = run(meta("BAPI_COMPANYCODE_GETDETAIL"), "localhost", Collections.singletonMap("BAPI_IN", rows(row("COMPANYCODEID", "2000"))), "BAPI_OUT");
		assertEquals(0, step.getErrors());
		List out = step.getOutputRowSet("BAPI_OUT");
		assertEquals(1, out.size());
		Row row = (Row) out.get(0);
		assertEquals("Sample Company UK", row.getString("COMPANYCODEDETAIL_COMP_NAME", null));
		assertEquals("GBP", row.getString("COMPANYCODEDETAIL_CURRENCY", null));
		// An empty RETURN_TYPE marks a successful call, while the unknown company code in the next
		// run gives "E".
		assertEquals("", row.getString("RETURN_TYPE", null));

		step = run(meta("BAPI_COMPANYCODE_GETDETAIL"), "localhost", Collections.singletonMap("BAPI_IN", rows(row("COMPANYCODEID", "9999"))), "BAPI_OUT");
		assertEquals("E", ((Row) step.getOutputRowSet("BAPI_OUT").get(0)).getString("RETURN_TYPE", null));
	}

	@Test
	public void passesTableParametersInAndOut() throws Exception
	{
		Map inputs = new LinkedHashMap();
		inputs.put("BAPI_IN", rows(row("QUERY_TABLE, DELIMITER, ROWCOUNT", "T001", ";", "5")));
		// Each row on BAPI_IN_OPTIONS becomes one line of the OPTIONS table, and the two lines
		// form one WHERE clause.
		inputs.put("BAPI_IN_OPTIONS", rows(row("TEXT", "LAND1 = 'GB' OR"), row("TEXT", "LAND1 = 'US'")));
		BaseStep step = run(meta("RFC_READ_TABLE"), "localhost", inputs, "BAPI_OUT_DATA");
		assertEquals(0, step.getErrors());
		List data = step.getOutputRowSet("BAPI_OUT_DATA");
		// ROWCOUNT 5 allows more rows than the two matched, so both countries' rows appear, one
		// output row per DATA line.
		assertEquals(2, data.size());
		assertTrue(((Row) data.get(0)).getString("WA", "").startsWith("800;2000;Sample Company UK"));
		assertTrue(((Row) data.get(1)).getString("WA", "").startsWith("800;3000;"));
	}

	@Test
	public void failsWithoutInputRowOrForUnknownFunction() throws Exception
	{
		BaseStep step = run(meta("BAPI_COMPANYCODE_GETDETAIL"), "localhost", Collections.singletonMap("BAPI_IN", rows()), "BAPI_OUT");
		// Without an input row the step records one error and writes nothing.
		assertEquals(1, step.getErrors());
		assertEquals(0, step.getOutputRowSet("BAPI_OUT").size());

		step = run(meta("Z_NO_SUCH_BAPI"), "localhost", Collections.singletonMap("BAPI_IN", rows(row("COMPANYCODEID", "1000"))), "BAPI_OUT");
		assertEquals(1, step.getErrors());
		// An unknown function fails with the same PSC0014 message as createBAPI.
		assertTrue(Sapconn.getLastErrorDescription().startsWith("PSC0014"));
	}
}
