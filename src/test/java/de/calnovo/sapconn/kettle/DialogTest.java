/*
 * Opens the table step, table search and BAPI step dialogs on an unopened parent shell and works
 * them through their widgets. A DialogDriver chain holds one action per expected shell title, in
 * the order the shells appear, and message(...) marks an expected message box between them.
 * run(...) opens the dialog and hands back what open returned. Private widgets are reached by name
 * through DialogDriver.field, so renaming a widget field breaks these tests. The Display is shared
 * by the whole class; each test gets a fresh parent shell and TransMeta, and tearDown resets the
 * licence so a licensed test cannot leak into the next.
 */
package de.calnovo.sapconn.kettle;

import static de.calnovo.sapconn.kettle.DialogDriver.field;
import static de.calnovo.sapconn.kettle.DialogDriver.find;
import static de.calnovo.sapconn.kettle.DialogDriver.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.ibridge.kettle.core.Const;
import be.ibridge.kettle.core.Props;
import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.database.DatabaseMeta;
import be.ibridge.kettle.core.value.Value;
import be.ibridge.kettle.trans.TransMeta;
import be.ibridge.kettle.trans.step.StepMeta;

import de.calnovo.sapconn.SapFixture;
import de.calnovo.sapconn.Sapconn;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The step dialogs as the host opens them, driven through their widgets against the stand-in SAP
 * system.
 */
public class DialogTest
{
	/**
	 * Shell titles that choose which on(...) action handles each window, so they must match the
	 * titles the dialogs set.
	 */
	private static final String TABLE_DIALOG = "ProSAPCONN - VENDOR";
	private static final String BAPI_DIALOG = "ProSAPCONN - EXAMPLECORP";
	private static final String LICENCE_DIALOG = "ProSAPCONN license registration";
	private static final String SEARCH_DIALOG = "Search SAP tables";
	private static final String SELECT_TABLE = "Please select a table";

	/**
	 * Created once before the first test and disposed after the last; every shell in every test
	 * hangs off it.
	 */
	private static Display display;
	private Shell parent;
	private TransMeta transMeta;

	@BeforeClass
	public static void createDisplay()
	{
		display = new Display();
	}

	@AfterClass
	public static void disposeDisplay()
	{
		display.dispose();
	}

	@Before
	public void setUp()
	{
		// Never opened; it only owns the dialogs and is disposed in tearDown, which also disposes
		// any child shell left open.
		parent = new Shell(display);
		// The tests rely on this holding an SAP R/3 connection named SAP, which every meta here
		// selects.
		transMeta = SapFixture.transMeta("localhost");
	}

	@After
	public void tearDown() throws Exception
	{
		parent.dispose();
		// Resets to -1 (unlicensed) after every test, including those that set 0 at their start.
		SapFixture.setLicence(-1);
	}

	private static Text text(Object dialog, String name) throws Exception
	{
		// A ClassCastException here means the dialog's widget of that name has another type.
		return (Text) field(dialog, name);
	}

	private static Button button(Object dialog, String name) throws Exception
	{
		return (Button) field(dialog, name);
	}

	/** Selects the list entries that start with the starts and presses OK. */
	private static void chooseFromList(Shell shell, String[] starts)
	{
		// Takes the first List in the shell, which for the "Select fields" window is the only
		// list.
		List list = (List) find(shell, List.class);
		// Clears any selection the dialog made itself, so only the requested entries are chosen.
		list.deselectAll();
		for (int i = 0; i < starts.length; i++)
		{
			// Prefix match, so a start such as "MATNR - " picks "MATNR - Material number
			// [CHAR/String]" but not a longer name beginning with MATNR.
			int index = indexOf(list.getItems(), starts[i]);
			// On failure the message lists every item, which shows what the dialog offered
			// instead.
			assertTrue(starts[i] + " in " + Arrays.asList(list.getItems()), index >= 0);
			list.select(index);
		}
		press(shell, "OK");
	}

	private static int indexOf(String[] items, String start)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].startsWith(start)) return i;
		}
		return -1;
	}

	/** The text field right after the label that starts with label. */
	private static Text labelled(Shell shell, String label)
	{
		Control[] children = shell.getChildren();
		// Stops one short of the end so children[i + 1] is always in range; only the shell's
		// direct children are searched, relying on each label being created just before its field.
		for (int i = 0; i < children.length - 1; i++)
		{
			// Fails with a ClassCastException if the control after the label is not a Text.
			if (children[i] instanceof Label && ((Label) children[i]).getText().startsWith(label)) return (Text) children[i + 1];
		}
		throw new AssertionError("No field " + label);
	}

	/** The first column of every row of the SelectRowDialog's table. */
	private static String[] tables(Table table)
	{
		String[] names = new String[table.getItemCount()];
		// Column 0 holds the name; column 1, read elsewhere, holds the matched field or the
		// description.
		for (int i = 0; i < names.length; i++) names[i] = table.getItem(i).getText(0);
		return names;
	}

	private SapconnMeta tableMeta(String table) throws Exception
	{
		// Only the connection and table are set; every other setting keeps its default.
		SapconnMeta meta = new SapconnMeta();
		meta.setSelectedConnection("SAP");
		meta.setTablename(table);
		return meta;
	}

	@Test
	public void tableDialogShowsStoresAndCancels() throws Throwable
	{
		// Licensed, so the licence button stays hidden (checked below).
		SapFixture.setLicence(0);
		// The CSV connection must not appear in the combo: only SAP R/3 connections (SAP and SAP2)
		// are expected.
		transMeta.addDatabase(new DatabaseMeta("FILES", "CSV", "localhost", "", ""));
		transMeta.addDatabase(new DatabaseMeta("SAP2", "SAPR3", "localhost", "DEMO", "demo"));
		final SapconnMeta meta = tableMeta("MARA");
		meta.setSelectedFields("MATNR, MTART");
		meta.setOptionClause("MTART = 'FERT'");
		meta.setSkipRows(1);
		meta.setMaxRows(10);
		meta.setBlockSize(2);
		meta.setOuterJoin(true);
		meta.setDateAsString(true);
		// Built directly with the step name SAP_MARA, which the dialog shows in wStepname.
		final SapconnDialog dialog = new SapconnDialog(parent, meta, transMeta, "SAP_MARA");
		Object name = new DialogDriver(parent).on(TABLE_DIALOG, s -> {
			CCombo connection = (CCombo) field(dialog, "wConnection");
			assertArrayEquals(new String[] { "SAP", "SAP2" }, connection.getItems());
			assertEquals("SAP", connection.getText());
			assertEquals("SAP_MARA", text(dialog, "wStepname").getText());
			assertEquals("MARA", text(dialog, "wTablename").getText());
			assertEquals("MATNR, MTART", text(dialog, "wField").getText());
			assertEquals("MTART = 'FERT'", text(dialog, "wOptionClause").getText());
			assertEquals("1", text(dialog, "wSkipRows").getText());
			assertEquals("10", text(dialog, "wMaxRows").getText());
			assertEquals("2", text(dialog, "wBlockSize").getText());
			assertTrue(button(dialog, "wOuterJoin").getSelection());
			assertTrue(button(dialog, "wDateAsString").getSelection());
			assertFalse(button(dialog, "wEnterLicense").getVisible());
			// Filling the widgets from the meta on open must not mark the meta as changed.
			assertFalse(meta.hasChanged());

			text(dialog, "wStepname").setText("SAP_MAKT");
			// Index 1 of the combo {"SAP", "SAP2"} is SAP2.
			connection.select(1);
			text(dialog, "wTablename").setText("MAKT");
			text(dialog, "wField").setText("MATNR, MAKTX");
			text(dialog, "wOptionClause").setText("SPRAS = 'E'");
			text(dialog, "wSkipRows").setText("2");
			text(dialog, "wMaxRows").setText("20");
			text(dialog, "wBlockSize").setText("4");
			button(dialog, "wOuterJoin").setSelection(false);
			button(dialog, "wDateAsString").setSelection(false);
			// OK copies every widget back into the meta, converting the numeric texts to ints.
			press(button(dialog, "wOK"));
		}).run(dialog::open);

		// open returns the step name as edited, here "SAP_MAKT".
		assertEquals("SAP_MAKT", name);
		assertEquals("SAP2", meta.getSelectedConnectionOrDialogConnection());
		assertEquals("MAKT", meta.getTablename());
		assertEquals("MATNR, MAKTX", meta.getSelectedFields());
		assertEquals("SPRAS = 'E'", meta.getOptionClause());
		assertEquals(2, meta.getSkipRows());
		assertEquals(20, meta.getMaxRows());
		assertEquals(4, meta.getBlockSize());
		assertFalse(meta.isOuterJoin());
		assertFalse(meta.isDateAsString());
		assertTrue(meta.hasChanged());

		// Cleared so the cancel run below can show that cancelling restores the flag.
		meta.setChanged(false);
		final SapconnDialog again = new SapconnDialog(parent, meta, transMeta, "SAP_MAKT");
		name = new DialogDriver(parent).on(TABLE_DIALOG, s -> {
			text(again, "wTablename").setText("T001");
			button(again, "wOuterJoin").setSelection(true);
			// Editing a widget marks the meta changed at once, while the dialog is still open.
			assertTrue(meta.hasChanged());
			press(button(again, "wCancel"));
		}).run(again::open);

		// Cancel makes open return null; the table name and outer-join flag keep their stored
		// values and the changed flag returns to false.
		assertNull(name);
		assertEquals("MAKT", meta.getTablename());
		assertFalse(meta.isOuterJoin());
		assertFalse(meta.hasChanged());
	}

	@Test
	public void tableDialogPicksFindAddAndKeyFields() throws Throwable
	{
		SapFixture.setLicence(0);
		Row input = new Row();
		Value satnr = new Value("SATNR", Value.VALUE_TYPE_STRING);
		satnr.setLength(18, 0);
		input.addValue(satnr);
		// An Input step with one string field SATNR (length 18), hopped into SAP_MARA, gives the
		// dialog an input field to relate keys to.
		StepMeta prev = new StepMeta("Input", null);
		prev.setFields(input);
		transMeta.addStep(prev);
		final SapconnMeta meta = tableMeta("MARA");
		meta.setOptionClause("MEINS = 'ST'");
		transMeta.addStep(new StepMeta("SAP_MARA", meta));
		transMeta.addHop("Input", "SAP_MARA");
		// One-element arrays act as holders because the lambdas cannot assign captured locals; the
		// dialog itself is only created inside run.
		final Object[] dialog = new Object[1];
		final String[] clause = new String[1];

		Object name = new DialogDriver(parent).on(TABLE_DIALOG, s -> {
			press(button(dialog[0], "wbField"));
		}).on("Select fields", s -> {
			String[] items = ((List) find(s, List.class)).getItems();
			assertTrue(Arrays.asList(items).contains("MATNR - Material number [CHAR/String]"));
			// The two chosen fields are written back as "MATNR, MTART", joined by a comma and a
			// space.
			chooseFromList(s, new String[] { "MATNR - ", "MTART - " });
		}).on(TABLE_DIALOG, s -> {
			assertEquals("MATNR, MTART", text(dialog[0], "wField").getText());
			// This button opens a window with the same "Select fields" title, now listing
			// ready-made conditions.
			press(button(dialog[0], "wbOptionClause"));
		}).on("Select fields", s -> {
			// MANDT is not offered as a condition.
			assertEquals(-1, indexOf(((List) find(s, List.class)).getItems(), "MANDT"));
			chooseFromList(s, new String[] { "MTART = '1234' - " });
		}).on(TABLE_DIALOG, s -> {
			// The chosen condition is appended to the existing clause with " AND ".
			assertEquals("MEINS = 'ST' AND MTART = '1234'", text(dialog[0], "wOptionClause").getText());
			// Key suggestion first shows a message box, then returns to the step dialog with the
			// relations appended.
			press(button(dialog[0], "wbOptionClauseGetKeys"));
		}).message("Please check if the suggested relations").on(TABLE_DIALOG, s -> {
			clause[0] = text(dialog[0], "wOptionClause").getText();
			press(button(dialog[0], "wOK"));
		}).run(() -> {
			// Obtained through getDialog as the host does it, then cast to the table dialog.
			dialog[0] = meta.getDialog(parent, meta, transMeta, "SAP_MARA");
			return ((SapconnDialog) dialog[0]).open();
		});

		assertEquals("SAP_MARA", name);
		assertEquals("MATNR, MTART", meta.getSelectedFields());
		String start = "MEINS = 'ST' AND MTART = '1234' AND ";
		assertTrue(clause[0], clause[0].startsWith(start));
		// The suggested relations may come in any order, so the tail after the existing clause is
		// split on " AND " and compared as a set: MANDT bound to a literal, MATNR bound to the
		// input field [SATNR].
		assertEquals(new HashSet(Arrays.asList("MANDT = '123'", "MATNR = [SATNR]")),
			new HashSet(Arrays.asList(clause[0].substring(start.length()).split(" AND "))));
		// OK stores the clause exactly as it stood after key suggestion.
		assertEquals(clause[0], meta.getOptionClause());
	}

	@Test
	public void tableSearchFindsByNameAndByFields() throws Throwable
	{
		SapFixture.setLicence(0);
		final SapconnMeta meta = tableMeta("");
		// The search dialog takes its connections from the meta, so the list must be set before it
		// is built.
		meta.setDatabasesList(transMeta.getDatabases());
		final SapconnTableSearchDialog dialog = new SapconnTableSearchDialog(parent, SWT.NONE, meta, Props.getInstance());

		Object table = new DialogDriver(parent).on(SEARCH_DIALOG, s -> {
			text(dialog, "wTablename").setText("MA");
			press(button(dialog, "wbTablename"));
		}).on(SELECT_TABLE, s -> {
			Table rows = (Table) find(s, Table.class);
			// A name search for "MA" returns MAKT and MARA in this order; selecting index 1 takes
			// MARA.
			assertArrayEquals(new String[] { "MAKT", "MARA" }, tables(rows));
			rows.setSelection(1);
			press(s, "OK");
		}).on(SEARCH_DIALOG, s -> {
			assertEquals("MARA", text(dialog, "wSelectedTable").getText());
			// Cleared so the next result shows the field search alone fills it in again.
			text(dialog, "wSelectedTable").setText("");
			text(dialog, "wFields").setText("SATNR");
			press(button(dialog, "wbFields"));
		}).on(SELECT_TABLE, s -> {
			Table rows = (Table) find(s, Table.class);
			assertArrayEquals(new String[] { "MARA" }, tables(rows));
			// In a field search the second column shows the field that matched.
			assertEquals("SATNR", rows.getItem(0).getText(1));
			rows.setSelection(0);
			press(s, "OK");
		}).on(SEARCH_DIALOG, s -> {
			assertEquals("MARA", text(dialog, "wSelectedTable").getText());
			press(button(dialog, "wOK"));
		}).run(dialog::open);

		// open returns the selected table name.
		assertEquals("MARA", table);
	}

	@Test
	public void bapiDialogRefusesWrongLicenceCodeFindsAndStoresFunction() throws Throwable
	{
		// Unlicensed, so the dialog offers the licence button.
		SapFixture.setLicence(-1);
		final SapBAPIMeta meta = new SapBAPIMeta();
		meta.setSelectedConnection("SAP");
		meta.setBapiFunctionName("BAPI_COMPANYCODE_GETDETAIL");
		final Object[] dialog = new Object[1];

		Object name = new DialogDriver(parent).on(BAPI_DIALOG, s -> {
			assertEquals("SAP", ((CCombo) field(dialog[0], "wConnection")).getText());
			assertEquals("BAPI_COMPANYCODE_GETDETAIL", text(dialog[0], "wBAPIFunctionName").getText());
			assertTrue(button(dialog[0], "wEnterLicense").getVisible());
			press(button(dialog[0], "wEnterLicense"));
		}).on(LICENCE_DIALOG, s -> {
			// The licence window shows this machine's address exactly as Const.getMACAddress
			// formats it.
			assertEquals(Const.getMACAddress(), labelled(s, "MAC address").getText());
			// A code the licence check refuses.
			labelled(s, "License code").setText("bm8tbGljZW5jZQ.d3Jvbmc");
			press(s, "I agree");
		}).message("The license code is wrong").on(LICENCE_DIALOG, s -> {
			assertFalse(Sapconn.isLicensed());
			assertEquals(-1, Sapconn.getLicensedAsDemo());
			press(s, "Cancel");
		}).on(BAPI_DIALOG, s -> {
			assertTrue(button(dialog[0], "wEnterLicense").getVisible());
			text(dialog[0], "wBAPIFunctionName").setText("BAPI*");
			// The pattern "BAPI*" finds a single function; the second column holds its
			// description.
			press(button(dialog[0], "wbBAPIFunctionName"));
		}).on("Please select a BAPI", s -> {
			Table rows = (Table) find(s, Table.class);
			assertArrayEquals(new String[] { "BAPI_COMPANYCODE_GETDETAIL" }, tables(rows));
			assertEquals("Company code, read details", rows.getItem(0).getText(1));
			rows.setSelection(0);
			press(s, "OK");
		}).on(BAPI_DIALOG, s -> {
			assertEquals("BAPI_COMPANYCODE_GETDETAIL", text(dialog[0], "wBAPIFunctionName").getText());
			// The name field also takes a name typed by hand, which OK stores unchanged.
			text(dialog[0], "wBAPIFunctionName").setText("RFC_READ_TABLE");
			press(button(dialog[0], "wOK"));
		}).run(() -> {
			dialog[0] = meta.getDialog(parent, meta, transMeta, "BAPI");
			return ((SapBAPIDialog) dialog[0]).open();
		});

		// open returns the step name given to getDialog.
		assertEquals("BAPI", name);
		assertEquals("SAP", meta.getSelectedConnectionOrDialogConnection());
		assertEquals("RFC_READ_TABLE", meta.getBapiFunctionName());
		assertFalse(Sapconn.isLicensed());
		// A refused code must leave no licence file in the user's .kettle folder.
		assertFalse(new File(System.getProperty("user.home"), ".kettle/prosapconn.licence").exists());
	}
}
