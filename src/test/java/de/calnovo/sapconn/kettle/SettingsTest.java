/*
 * Saves table and BAPI step settings to XML and to a Repository, loads them into new metas as the
 * host would, and compares the results. The table step is compared through one pipe-joined
 * settings string, so one assertEquals covers every field. The last test shows that metadata
 * carrying a higher VersionMD is refused on both load paths with PSC0042.
 */
package de.calnovo.sapconn.kettle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.ibridge.kettle.core.exception.KettleException;
import be.ibridge.kettle.repository.Repository;

import de.calnovo.sapconn.SapFixture;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * Step settings saved to XML and to the repository and loaded back, as the host does it.
 */
public class SettingsTest
{
	/**
	 * Loading resolves the stored connection name against this list, so SAP must be in it.
	 */
	private final ArrayList databases = SapFixture.transMeta("localhost").getDatabases();

	private static Node step(String xml) throws Exception
	{
		// getXML yields a run of elements without one root, so it is wrapped in <step> before
		// parsing.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(("<step>" + xml + "</step>").getBytes("UTF-8"))).getDocumentElement();
	}

	private static String settings(SapconnMeta meta)
	{
		// The final part is only the number of lookup fields, not their contents.
		return meta.getSelectedConnectionOrDialogConnection() + "|" + meta.getTablename() + "|" + meta.getSelectedFields() + "|" + meta.getOptionClause() + "|"
			+ meta.getSkipRows() + "|" + meta.getMaxRows() + "|" + meta.getBlockSize() + "|" + meta.isOuterJoin() + "|" + meta.isDateAsString() + "|" + meta.getLookupFields().size();
	}

	@Test
	public void tableStepSettingsSurviveXmlAndRepository() throws Exception
	{
		SapconnMeta meta = new SapconnMeta();
		meta.setSelectedConnection("SAP");
		meta.setTablename("MAKT");
		meta.setSelectedFields("MATNR, MAKTX");
		// Quotes and the characters <, & and > check that the clause is escaped on save and
		// restored exactly.
		meta.setOptionClause("MATNR = [MATNR] AND SPRAS <> 'D' AND MAKTX LIKE '%<&>%'");
		meta.setSkipRows(2);
		meta.setMaxRows(10);
		meta.setBlockSize(4);
		meta.setOuterJoin(true);
		meta.setDateAsString(true);

		assertEquals(settings(meta), settings(new SapconnMeta(step(meta.getXML()), databases, new Hashtable())));

		Repository rep = new Repository();
		// Saved under step id 7 and read back by that same id.
		meta.saveRep(rep, 1L, 7L);
		assertEquals(settings(meta), settings(new SapconnMeta(rep, 7L, databases, new Hashtable())));
	}

	@Test
	public void bapiStepSettingsSurviveXmlAndRepository() throws Exception
	{
		SapBAPIMeta meta = new SapBAPIMeta();
		meta.setSelectedConnection("SAP");
		meta.setBapiFunctionName("BAPI_COMPANYCODE_GETDETAIL");

		SapBAPIMeta loaded = new SapBAPIMeta(step(meta.getXML()), databases, new Hashtable());
		assertEquals("SAP", loaded.getSelectedConnectionOrDialogConnection());
		assertEquals("BAPI_COMPANYCODE_GETDETAIL", loaded.getBapiFunctionName());

		Repository rep = new Repository();
		meta.saveRep(rep, 1L, 8L);
		loaded = new SapBAPIMeta(rep, 8L, databases, new Hashtable());
		assertEquals("SAP", loaded.getSelectedConnectionOrDialogConnection());
		assertEquals("BAPI_COMPANYCODE_GETDETAIL", loaded.getBapiFunctionName());
	}

	@Test
	public void newerMetadataVersionIsRefused() throws Exception
	{
		try {
			// VersionMD 2 is newer than the loader accepts; the message must carry PSC0042 and the
			// writer's VersionPSC, 9.0.0.
			new SapconnMeta().loadXML(step("<VersionPSC>9.0.0</VersionPSC><VersionMD>2</VersionMD><Tablename>MARA</Tablename>"), databases, new Hashtable());
			fail("VersionMD 2 is newer");
		} catch (KettleException e) {
			// indexOf > 0 requires both texts inside the message, not at its start.
			assertTrue(e.getMessage(), e.getMessage().indexOf("PSC0042") > 0 && e.getMessage().indexOf("9.0.0") > 0);
		}
		Repository rep = new Repository();
		// Attributes written straight into the repository stand for a step saved by a newer
		// writer.
		rep.saveStepAttribute(1L, 9L, "VersionMD", 2.0);
		rep.saveStepAttribute(1L, 9L, "BAPIFunctionName", "RFC_READ_TABLE");
		try {
			new SapBAPIMeta().readRep(rep, 9L, databases, new Hashtable());
			fail("VersionMD 2 is newer");
		} catch (KettleException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("PSC0042") > 0);
		}
	}
}
