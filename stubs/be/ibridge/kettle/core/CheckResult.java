// Stand-in for Kettle 2.x (the host program), written from its callers:
// CheckResult, one remark of a step check.
package be.ibridge.kettle.core;

import be.ibridge.kettle.trans.step.StepMeta;

public class CheckResult
{
	public static final int TYPE_RESULT_OK      = 1;
	public static final int TYPE_RESULT_ERROR   = 4;

	private int type;
	private String text;

	/**
	 * This stub drops stepMeta, unlike Kettle, which keeps it.
	 */
	public CheckResult(int type, String text, StepMeta stepMeta)
	{
		this.type = type;
		this.text = text;
	}

	public int getType()
	{
		return type;
	}

	public String getText()
	{
		return text;
	}
}
