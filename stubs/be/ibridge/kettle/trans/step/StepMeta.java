// Stand-in for Kettle 2.x (the host program), written from its callers:
// StepMeta, one step of a transformation: its name and its plug-in's settings.
package be.ibridge.kettle.trans.step;

import be.ibridge.kettle.core.Row;

public class StepMeta
{
	private String name;
	private StepMetaInterface stepMetaInterface;
	// fields set by the host for a step without a plug-in meta
	private Row fields;

	public StepMeta(String name, StepMetaInterface smi)
	{
		this.name = name;
		this.stepMetaInterface = smi;
	}

	public String getName()
	{
		return name;
	}

	public StepMetaInterface getStepMetaInterface()
	{
		return stepMetaInterface;
	}

	public void setFields(Row fields)
	{
		this.fields = fields;
	}

	/**
	 * The fields the host set, or null.
	 */
	public Row getFields()
	{
		return fields;
	}
}
