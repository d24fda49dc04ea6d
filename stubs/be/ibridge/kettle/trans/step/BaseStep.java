// Stand-in for Kettle 2.x (the host program), written from its callers:
// BaseStep, the base class of a running step. Rows travel through plain lists ("row sets"),
// one per hop into and out of the step; the host fills the input lists before the run and
// reads the output lists after it.
package be.ibridge.kettle.trans.step;

import be.ibridge.kettle.core.LogWriter;
import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.exception.KettleException;
import be.ibridge.kettle.trans.Trans;
import be.ibridge.kettle.trans.TransMeta;

import java.util.ArrayList;
import java.util.List;

public class BaseStep extends Thread implements StepInterface
{
	public boolean first = true;
	public long linesInput = 0L;
	public long linesRead = 0L;
	public long linesWritten = 0L;

	private String stepname;
	private TransMeta transMeta;
	private long errors = 0L;
	private boolean stopped = false;

	// names of the steps that hop into this one, and one row list per name
	private ArrayList inputNames = new ArrayList();
	private ArrayList inputRowSets = new ArrayList();
	// names of the steps this one hops into, and one row list per name
	private ArrayList outputNames = new ArrayList();
	private ArrayList outputRowSets = new ArrayList();

	public BaseStep(StepMeta stepMeta, StepDataInterface sdi, int copyNr, TransMeta transMeta, Trans trans)
	{
		super(stepMeta.getName());
		this.stepname = stepMeta.getName();
		this.transMeta = transMeta;

		String[] prev = transMeta.getPrevStepNames(stepname);
		for (int i = 0; i < prev.length; i++)
		{
			inputNames.add(prev[i]);
			inputRowSets.add(new ArrayList());
		}
		String[] next = transMeta.getNextStepNames(stepname);
		for (int i = 0; i < next.length; i++)
		{
			outputNames.add(next[i]);
			outputRowSets.add(new ArrayList());
		}
	}

	/**
	 * The rows coming from that step, or null when it does not hop into this one.
	 */
	public List getInputRowSet(String fromStep)
	{
		int i = inputNames.indexOf(fromStep);
		if (i < 0) return null;
		return (List) inputRowSets.get(i);
	}

	/**
	 * The rows going to that step, or null when this one does not hop into it.
	 */
	public List getOutputRowSet(String toStep)
	{
		int i = outputNames.indexOf(toStep);
		if (i < 0) return null;
		return (List) outputRowSets.get(i);
	}

	/**
	 * Takes the next row of the first input that still has rows; null when all are empty.
	 */
	public Row getRow()
	{
		for (int i = 0; i < inputRowSets.size(); i++)
		{
			List rows = (List) inputRowSets.get(i);
			if (!rows.isEmpty())
			{
				linesRead++;
				return (Row) rows.remove(0);
			}
		}
		// Returns null as soon as every input list is empty, unlike Kettle, whose getRow waits for
		// rows until the steps before have finished.
		return null;
	}

	/**
	 * Takes the next row coming from that step; null when there is none or no such hop.
	 */
	public Row getRowFrom(String fromStep)
	{
		List rows = getInputRowSet(fromStep);
		if (rows == null || rows.isEmpty()) return null;
		linesRead++;
		return (Row) rows.remove(0);
	}

	/**
	 * Passes the row to every step this one hops into.
	 */
	public void putRow(Row row)
	{
		for (int i = 0; i < outputRowSets.size(); i++)
		{
			((List) outputRowSets.get(i)).add(row);
		}
		linesWritten++;
	}

	/**
	 * Passes the row to that step only; without a hop to it the row is dropped.
	 */
	public void putRowTo(Row row, String toStep)
	{
		List rows = getOutputRowSet(toStep);
		if (rows == null) return;
		rows.add(row);
		linesWritten++;
	}

	/**
	 * Nothing to do here: the output lists are complete once the step has run.
	 */
	public void setOutputDone()
	{
	}

	public void setErrors(long errors)
	{
		this.errors = errors;
	}

	public long getErrors()
	{
		return errors;
	}

	public void stopAll()
	{
		stopped = true;
	}

	public boolean isStopped()
	{
		return stopped;
	}

	/**
	 * Called by a step when its run has ended; the host learns that from the thread's end.
	 */
	public void markStop()
	{
	}

	public TransMeta getTransMeta()
	{
		return transMeta;
	}

	public boolean init(StepMetaInterface smi, StepDataInterface sdi)
	{
		return true;
	}

	public void dispose(StepMetaInterface smi, StepDataInterface sdi)
	{
	}

	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException
	{
		return false;
	}

	public void run()
	{
	}

	public void logBasic(String message)
	{
		LogWriter.getInstance().println(LogWriter.LOG_LEVEL_BASIC, stepname, message);
	}

	public void logDebug(String message)
	{
		LogWriter.getInstance().println(LogWriter.LOG_LEVEL_DEBUG, stepname, message);
	}

	public void logRowlevel(String message)
	{
		LogWriter.getInstance().println(LogWriter.LOG_LEVEL_ROWLEVEL, stepname, message);
	}

	public void logError(String message)
	{
		LogWriter.getInstance().println(LogWriter.LOG_LEVEL_ERROR, stepname, message);
	}
}
