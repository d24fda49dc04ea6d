package de.calnovo.sapconn;

import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.database.DatabaseMeta;
import be.ibridge.kettle.core.value.Value;
import be.ibridge.kettle.trans.Trans;
import be.ibridge.kettle.trans.TransMeta;
import be.ibridge.kettle.trans.step.BaseStep;
import be.ibridge.kettle.trans.step.StepDataInterface;
import be.ibridge.kettle.trans.step.StepMeta;
import be.ibridge.kettle.trans.step.StepMetaInterface;

import de.calnovo.sapconn.example.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test fixture: the licence state, a transformation with an SAP connection, and a step run the
 * way the host runs it.
 */
public class SapFixture
{
	public static final String STEP = "SAP_STEP";

	/**
	 * Sets the kernel's private licence state (0 licensed, -1 no code); tests only.
	 */
	public static void setLicence(int state) throws Exception
	{
		// This is a private static field, so the state holds for every later test in the same JVM
		// until it is set again.
		Field field = Sapconn.class.getDeclaredField("licensedAsDemo");
		field.setAccessible(true);
		field.setInt(null, state);
	}

	public static TransMeta transMeta(String host)
	{
		// The connection name "SAP" is the one the step metas select.
		DatabaseMeta sap = new DatabaseMeta("SAP", "SAPR3", host, "DEMO", "demo");
		sap.getAttributes().setProperty("SAPClient", "800");
		sap.getAttributes().setProperty("SAPSystemNumber", "00");
		sap.getAttributes().setProperty("SAPLanguage", "EN");
		TransMeta transMeta = new TransMeta();
		transMeta.addDatabase(sap);
		return transMeta;
	}

	public static Connection open(String host)
	{
		return Sapconn.getInstance().open("800", "DEMO", "demo", "EN", host, "00");
	}

	/**
	 * A row of string values named by the names.
	 */
	public static Row row(String names, String... values)
	{
		Row row = new Row();
		String[] split = names.split(",");
		// values must have at least as many entries as names has comma-separated parts. Names are
		// trimmed.
		for (int i = 0; i < split.length; i++) row.addValue(new Value(split[i].trim(), values[i]));
		return row;
	}

	/**
	 * Creates the step as the host does (getStepData, getStep, init, run) with a hop from each input
	 * step, filled with its rows, and a hop to each target.
	 */
	public static BaseStep run(StepMetaInterface meta, String host, Map<String, List<Row>> inputs, String... targets) throws Exception
	{
		TransMeta transMeta = transMeta(host);
		StepMeta stepMeta = new StepMeta(STEP, meta);
		transMeta.addStep(stepMeta);
		for (String from : inputs.keySet()) {
			// Steps with no meta only serve as the ends of hops.
			transMeta.addStep(new StepMeta(from, null));
			transMeta.addHop(from, STEP);
		}
		for (String to : targets) {
			transMeta.addStep(new StepMeta(to, null));
			transMeta.addHop(STEP, to);
		}
		StepDataInterface data = meta.getStepData();
		BaseStep step = (BaseStep) meta.getStep(stepMeta, data, 0, transMeta, new Trans(transMeta));
		// The rows are in the input row sets before init and start, so the step finds them all
		// when it runs.
		for (String from : inputs.keySet()) step.getInputRowSet(from).addAll(inputs.get(from));
		// A step that fails init is never started and is returned with its errors as they stand.
		if (step.init(meta, data)) {
			step.start();
			step.join();
		}
		return step;
	}

	/**
	 * What the job writes to System.err (the step's error log).
	 */
	public static String errorLog(Callable<?> job) throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The stream flushes automatically. Output from other threads is caught as well while the
		// job runs.
		System.setErr(new PrintStream(buffer, true));
		try {
			job.call();
		} finally {
			// System.err is restored even when the job throws.
			System.setErr(err);
		}
		return buffer.toString();
	}

	/**
	 * What the example host prints to System.out for the arguments, then "rc=" and its exit code.
	 */
	public static String host(String... args) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		int rc;
		try {
			rc = ExampleHost.start(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString() + "rc=" + rc;
	}

	public static List<Row> rows(Row... rows)
	{
		return Arrays.asList(rows);
	}
}
