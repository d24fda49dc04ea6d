/*
 * Runs the host side for plug-in steps from the command line. start parses the arguments and any
 * CSV inputs, maps step type ids to meta class names from each plugin.xml under plugins/steps, and
 * builds a TransMeta from the transformation file's connection, hop and step elements. Steps whose
 * type matches a descriptor become plug-in steps. Other steps only carry the fields of their CSV
 * rows, so checks see them as previous steps. The TransMeta and the plug-in step list then go to
 * openDialog, to check, or to a loop that feeds CSV rows into each step's input row sets and
 * prints its output.
 */
package de.calnovo.sapconn.example;

import be.ibridge.kettle.core.CheckResult;
import be.ibridge.kettle.core.LogWriter;
import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.XMLHandler;
import be.ibridge.kettle.core.database.DatabaseMeta;
import be.ibridge.kettle.core.value.Value;
import be.ibridge.kettle.trans.Trans;
import be.ibridge.kettle.trans.TransMeta;
import be.ibridge.kettle.trans.step.BaseStep;
import be.ibridge.kettle.trans.step.StepDataInterface;
import be.ibridge.kettle.trans.step.StepMeta;
import be.ibridge.kettle.trans.step.StepMetaInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Example host: does the host program's part for the two SAP steps and no more. It finds the steps
 * through their descriptors (plugins/steps/<step>/plugin.xml), reads a small transformation file
 * (connections, steps, hops), creates the plug-in steps as the host does and runs them, checks them
 * ("verify transformation") or opens a step's dialog.
 *
 *   run <transformation file> [<step name>=<csv file> ...] [level=<Basic|Debug|Rowlevel>]
 *   check <transformation file> [<step name>=<csv file> ...]
 *   dialog <transformation file> <step name> [<step name>=<csv file> ...]
 *
 * A CSV file gives the rows (header = field names, values as strings) of the step it is named for.
 * The log level (default Basic) is the host's, which the steps read when they start.
 */
public class ExampleHost
{
	/**
	 * Relative to the working directory; each subfolder holding a plugin.xml contributes one step
	 * type.
	 */
	private static final String PLUGIN_FOLDER = "plugins/steps";
	/**
	 * LEVELS and LEVEL_CODES are parallel, so the index of the matched name selects the LogWriter
	 * code; for example level=debug matches index 1, ignoring case, and sets LOG_LEVEL_DEBUG.
	 */
	private static final String[] LEVELS = { "Basic", "Debug", "Rowlevel" };
	private static final int[] LEVEL_CODES = { LogWriter.LOG_LEVEL_BASIC, LogWriter.LOG_LEVEL_DEBUG, LogWriter.LOG_LEVEL_ROWLEVEL };

	public static void main(String[] args) throws Exception
	{
		// Exits only on a non-zero code, so a successful run returns normally from main.
		int rc = start(args);
		if (rc != 0) System.exit(rc);
	}

	/**
	 * Answers 0 when every step ran without errors.
	 */
	public static int start(String[] args) throws Exception
	{
		// The dialog mode also needs the step name as a third argument, so its extra arguments
		// start at index 3 instead of 2. Any other first word, or fewer than two arguments, prints
		// the usage and answers 2.
		if (args.length < 2 || !(args[0].equals("run") || args[0].equals("check") || (args[0].equals("dialog") && args.length >= 3))) {
			return usage();
		}
		boolean dialog = args[0].equals("dialog");
		Hashtable csvRows = new Hashtable();
		// Set to Basic before the arguments are parsed, so a level= argument anywhere overrides
		// it; when several are given, the last one wins.
		LogWriter.getInstance().setLogLevel(LogWriter.LOG_LEVEL_BASIC);
		for (int i = dialog ? 3 : 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (args[i].startsWith("level=")) {
				// Linear search over LEVELS; reaching LEVELS.length means no name matched, which
				// ends with usage.
				int level = 0;
				while (level < LEVELS.length && !LEVELS[level].equalsIgnoreCase(args[i].substring(eq + 1))) level++;
				if (level == LEVELS.length) return usage();
				LogWriter.getInstance().setLogLevel(LEVEL_CODES[level]);
			}
			else csvRows.put(args[i].substring(0, eq), readCsv(args[i].substring(eq + 1)));
		}

		// Steptyp -> Meta Klasse aus den Deskriptoren
		Hashtable pluginClasses = new Hashtable();
		// listFiles answers null when the folder is missing, and the loop condition treats that as
		// no plug-ins, so every step then stays a plain CSV step.
		File[] folders = new File(PLUGIN_FOLDER).listFiles();
		for (int i = 0; folders != null && i < folders.length; i++) {
			File descriptor = new File(folders[i], "plugin.xml");
			if (descriptor.exists()) {
				Element plugin = parse(descriptor).getDocumentElement();
				// Keyed by the descriptor's id attribute, which is matched against each step's
				// type element below; a later descriptor with the same id replaces an earlier one.
				pluginClasses.put(plugin.getAttribute("id"), plugin.getAttribute("classname"));
			}
		}

		Element transformation = parse(new File(args[1])).getDocumentElement();
		TransMeta transMeta = new TransMeta();
		// Connections are registered before the steps, because loadXML receives
		// transMeta.getDatabases() to resolve the connection a step names.
		NodeList connections = transformation.getElementsByTagName("connection");
		for (int i = 0; i < connections.getLength(); i++) {
			Node node = connections.item(i);
			DatabaseMeta dbMeta = new DatabaseMeta(XMLHandler.getTagValue(node, "name"), XMLHandler.getTagValue(node, "type"), XMLHandler.getTagValue(node, "server"), XMLHandler.getTagValue(node, "username"), XMLHandler.getTagValue(node, "password"));
			NodeList attributes = ((Element) node).getElementsByTagName("attribute");
			for (int j = 0; j < attributes.getLength(); j++) {
				String code = XMLHandler.getTagValue(attributes.item(j), "code");
				// Attribute elements without a code are skipped; the value is stored as a string
				// property of the connection.
				if (code != null) dbMeta.getAttributes().setProperty(code, XMLHandler.getTagValue(attributes.item(j), "attribute"));
			}
			transMeta.addDatabase(dbMeta);
		}
		// Hops are recorded only as from and to step names.
		NodeList hops = transformation.getElementsByTagName("hop");
		for (int i = 0; i < hops.getLength(); i++) {
			transMeta.addHop(XMLHandler.getTagValue(hops.item(i), "from"), XMLHandler.getTagValue(hops.item(i), "to"));
		}

		ArrayList pluginSteps = new ArrayList();
		NodeList steps = transformation.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Node node = steps.item(i);
			String name = XMLHandler.getTagValue(node, "name");
			// String.valueOf turns a missing type into the text null, so the lookup answers null
			// instead of Hashtable throwing on a null key.
			String classname = (String) pluginClasses.get(String.valueOf(XMLHandler.getTagValue(node, "type")));
			StepMetaInterface meta = null;
			if (classname != null) {
				// wie der Host: Konstruktor ohne Argumente, dann loadXML
				meta = (StepMetaInterface) Class.forName(classname).newInstance();
				meta.loadXML(node, transMeta.getDatabases(), new Hashtable());
			}
			StepMeta stepMeta = new StepMeta(name, meta);
			List rows = (List) csvRows.get(name);
			// A non-plug-in step with CSV rows takes its first row as its field layout, so check
			// can report those fields for the following step; an empty CSV leaves the fields
			// unset.
			if (meta == null && rows != null && rows.size() > 0) stepMeta.setFields((Row) rows.get(0));
			transMeta.addStep(stepMeta);
			// Only plug-in steps are run or checked; CSV steps exist just to supply rows and
			// names.
			if (meta != null) pluginSteps.add(stepMeta);
		}

		// dialog and check stop here and answer their own code without running anything.
		if (dialog) return openDialog(transMeta, args[2]);
		if (args[0].equals("check")) return check(transMeta, pluginSteps);

		int rc = 0;
		// Steps run one after another in document order, each to completion. Rows do not flow from
		// one plug-in step to the next: a step's input comes only from the CSV rows of its
		// previous steps.
		for (int i = 0; i < pluginSteps.size(); i++) {
			StepMeta stepMeta = (StepMeta) pluginSteps.get(i);
			StepMetaInterface meta = stepMeta.getStepMetaInterface();
			StepDataInterface data = meta.getStepData();
			// Each step gets its own Trans over the shared transMeta, and copy number 0.
			BaseStep step = (BaseStep) meta.getStep(stepMeta, data, 0, transMeta, new Trans(transMeta));
			String[] previous = transMeta.getPrevStepNames(stepMeta.getName());
			for (int j = 0; j < previous.length; j++) {
				List rows = (List) csvRows.get(previous[j]);
				// A previous step without a CSV file leaves that input row set empty.
				if (rows != null) step.getInputRowSet(previous[j]).addAll(rows);
			}
			// A step whose init fails is not started, but its output rows and error count are
			// still printed below.
			if (step.init(meta, data)) {
				step.start();
				// join waits for the step's thread, so the output row sets are complete before
				// they are printed.
				step.join();
			}
			String[] next = transMeta.getNextStepNames(stepMeta.getName());
			for (int j = 0; j < next.length; j++) {
				List rows = step.getOutputRowSet(next[j]);
				System.out.println("Rows from " + stepMeta.getName() + " to " + next[j] + ": " + rows.size());
				for (int k = 0; k < rows.size(); k++) System.out.println("  " + rows.get(k));
			}
			System.out.println("Errors in " + stepMeta.getName() + ": " + step.getErrors());
			// Any step with errors makes the whole run answer 1, though the later steps still run.
			if (step.getErrors() > 0) rc = 1;
		}
		return rc;
	}

	private static int usage()
	{
		System.err.println("usage: run <transformation file> [<step name>=<csv file> ...] [level=<Basic|Debug|Rowlevel>]");
		System.err.println("       check <transformation file> [<step name>=<csv file> ...]");
		System.err.println("       dialog <transformation file> <step name> [<step name>=<csv file> ...]");
		// 2 marks wrong usage, distinct from 1 for step errors.
		return 2;
	}

	/**
	 * Prueft jeden Plug-in Step mit den Feldern und Namen der Steps davor und danach und zeigt seine
	 * Anmerkungen; answers 1 when a remark is an error.
	 */
	private static int check(TransMeta transMeta, ArrayList pluginSteps) throws Exception
	{
		int rc = 0;
		for (int i = 0; i < pluginSteps.size(); i++) {
			StepMeta stepMeta = (StepMeta) pluginSteps.get(i);
			String name = stepMeta.getName();
			ArrayList remarks = new ArrayList();
			// The previous fields come from getPrevStepFields, so for CSV steps they are the
			// first-row fields set in start.
			stepMeta.getStepMetaInterface().check(remarks, stepMeta, transMeta.getPrevStepFields(name), transMeta.getPrevStepNames(name), transMeta.getNextStepNames(name), null);
			for (int j = 0; j < remarks.size(); j++) {
				CheckResult cr = (CheckResult) remarks.get(j);
				// Every type other than TYPE_RESULT_ERROR, warnings included, is printed with the
				// OK label and does not change the result.
				boolean error = cr.getType() == CheckResult.TYPE_RESULT_ERROR;
				System.out.println((error ? "ERROR " : "OK    ") + name + ": " + cr.getText());
				if (error) rc = 1;
			}
		}
		return rc;
	}

	/**
	 * Oeffnet den Dialog des Steps und zeigt nach OK sein XML.
	 */
	private static int openDialog(TransMeta transMeta, String stepname)
	{
		// Only a step built from a descriptor has a meta, so a CSV step and an unknown name both
		// answer 2.
		StepMeta stepMeta = transMeta.findStep(stepname);
		if (stepMeta == null || stepMeta.getStepMetaInterface() == null) {
			System.err.println("No SAP step named " + stepname);
			return 2;
		}
		// The Display is created only in this mode, so run and check need no graphics; it is
		// disposed once the dialog returns.
		Display display = new Display();
		Shell shell = new Shell(display);
		StepMetaInterface meta = stepMeta.getStepMetaInterface();
		// open blocks until the dialog closes; a non-null result counts as OK, and the meta's XML
		// is then printed.
		String result = meta.getDialog(shell, meta, transMeta, stepname).open();
		if (result != null) System.out.println(meta.getXML());
		else System.out.println("Dialog cancelled.");
		display.dispose();
		// Answers 0 whether the dialog was confirmed or cancelled.
		return 0;
	}

	private static Document parse(File file) throws Exception
	{
		// A fresh factory and builder for each file; parse errors propagate as exceptions out of
		// start.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	private static List readCsv(String filename) throws Exception
	{
		ArrayList rows = new ArrayList();
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		// The first line is the header; split with limit -1 keeps trailing empty columns.
		String[] header = reader.readLine().split(",", -1);
		String line;
		while ((line = reader.readLine()) != null) {
			// Blank lines are skipped and produce no row.
			if (line.trim().length() == 0) continue;
			String[] values = line.split(",", -1);
			Row row = new Row();
			for (int i = 0; i < header.length; i++) row.addValue(new Value(header[i].trim(), i < values.length ? values[i] : ""));
			rows.add(row);
		}
		reader.close();
		return rows;
	}
}
