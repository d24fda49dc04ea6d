/*
 * Calls SapFixture.host with a command, a transformation file and name=file input bindings, then
 * checks the printed text, which ends with the return code.
 */
package de.calnovo.sapconn.kettle;

import static org.junit.Assert.assertTrue;

import de.calnovo.sapconn.SapFixture;

import org.junit.Test;

/**
 * The example host loads the steps from their descriptors, runs a sample and checks one.
 */
public class ExampleHostTest
{
	@Test
	public void runsSampleAndPrintsRows() throws Exception
	{
		// The licence is needed only to run; finally resets it even when host throws.
		SapFixture.setLicence(0);
		String printed;
		try {
			printed = SapFixture.host("run", "example/makt-join.ktr", "Materials=example/materials.csv");
		} finally {
			SapFixture.setLicence(-1);
		}
		assertTrue(printed, printed.endsWith("rc=0"));
		assertTrue(printed, printed.indexOf("Rows from SAP_MAKT to Output: 3") >= 0);
		assertTrue(printed, printed.indexOf("[MATNR=M-1000, LANGUAGE=E, MAKTX=Pump, complete]") >= 0);
		assertTrue(printed, printed.indexOf("Errors in SAP_MAKT: 0") >= 0);
	}

	@Test
	public void checksSampleSteps() throws Exception
	{
		// Checking runs without a licence; the last check line names the input step feeding the
		// BAPI step.
		String printed = SapFixture.host("check", "example/companycode.ktr", "BAPI_IN=example/companycode.csv");
		assertTrue(printed, printed.endsWith("OK    SAP_BAPI: Step is receiving the import parameters from step BAPI_IN\nrc=0"));
	}
}
