// Stand-in for Kettle 2.x (the host program), written from its callers:
// TransMeta, a transformation: its connections, steps and hops.
package be.ibridge.kettle.trans;

import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.database.DatabaseMeta;
import be.ibridge.kettle.core.exception.KettleStepException;
import be.ibridge.kettle.trans.step.StepMeta;

import java.util.ArrayList;

public class TransMeta
{
	private ArrayList databases = new ArrayList();
	private ArrayList steps = new ArrayList();
	// String[] {from step, to step}, in the order they were added
	private ArrayList hops = new ArrayList();

	public TransMeta()
	{
	}

	public void addDatabase(DatabaseMeta databaseMeta)
	{
		databases.add(databaseMeta);
	}

	public ArrayList getDatabases()
	{
		return databases;
	}

	public void addStep(StepMeta stepMeta)
	{
		steps.add(stepMeta);
	}

	public void addHop(String fromStep, String toStep)
	{
		hops.add(new String[] { fromStep, toStep });
	}

	/**
	 * The step with that name, or null.
	 */
	public StepMeta findStep(String name)
	{
		for (int i = 0; i < steps.size(); i++)
		{
			StepMeta sm = (StepMeta) steps.get(i);
			if (sm.getName().equals(name)) return sm;
		}
		return null;
	}

	/**
	 * The names of the steps that hop into step, in hop order.
	 */
	public String[] getPrevStepNames(String step)
	{
		ArrayList names = new ArrayList();
		for (int i = 0; i < hops.size(); i++)
		{
			String[] hop = (String[]) hops.get(i);
			if (hop[1].equals(step)) names.add(hop[0]);
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * The names of the steps that step hops into, in hop order.
	 */
	public String[] getNextStepNames(String step)
	{
		ArrayList names = new ArrayList();
		for (int i = 0; i < hops.size(); i++)
		{
			String[] hop = (String[]) hops.get(i);
			if (hop[0].equals(step)) names.add(hop[1]);
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * The fields of all steps that hop into stepname, in hop order: the row the host gave a step,
	 * else the fields its plug-in works out (none for a step without either); an empty row when no
	 * step hops into stepname.
	 */
	public Row getPrevStepFields(String stepname) throws KettleStepException
	{
		Row row = new Row();
		String[] prev = getPrevStepNames(stepname);
		for (int i = 0; i < prev.length; i++)
		{
			StepMeta sm = findStep(prev[i]);
			Row fields = sm.getFields();
			if (fields == null && sm.getStepMetaInterface() == null) continue;
			if (fields == null)
			{
				try
				{
					fields = sm.getStepMetaInterface().getFields(new Row(), sm.getName(), null);
				}
				catch (RuntimeException e)
				{
					throw new KettleStepException("Unable to get the fields of step " + sm.getName() + ": " + e.getMessage(), e);
				}
			}
			for (int j = 0; j < fields.size(); j++)
			{
				row.addValue(fields.getValue(j));
			}
		}
		return row;
	}
}
