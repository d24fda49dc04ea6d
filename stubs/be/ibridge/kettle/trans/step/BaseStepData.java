// Stand-in for Kettle 2.x (the host program), written from its callers:
// BaseStepData, the base class of a step's runtime data.
package be.ibridge.kettle.trans.step;

public class BaseStepData implements StepDataInterface
{
	public BaseStepData()
	{
	}
}
