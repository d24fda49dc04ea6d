package de.calnovo.sapconn.kettle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.calnovo.sapconn.SapFixture;
import de.calnovo.sapconn.example.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The start: the example host loads the steps from their descriptors and runs a sample.
 */
public class ExampleHostTest
{
	@Test
	public void runsSampleAndPrintsRows() throws Exception
	{
		SapFixture.setLicence(0);
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		int rc;
		try {
			rc = ExampleHost.start(new String[] { "run", "example/makt-join.ktr", "Materials=example/materials.csv" });
		} finally {
			System.setOut(out);
			SapFixture.setLicence(-1);
		}
		String printed = buffer.toString();
		assertEquals(printed, 0, rc);
		assertTrue(printed, printed.indexOf("Rows from SAP_MAKT to Output: 3") >= 0);
		assertTrue(printed, printed.indexOf("[MATNR=M-1000, LANGUAGE=E, MAKTX=Pump, complete]") >= 0);
		assertTrue(printed, printed.indexOf("Errors in SAP_MAKT: 0") >= 0);
	}
}
