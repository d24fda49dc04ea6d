// Stand-in for Kettle 2.x (the host program), written from its callers:
// StepDataInterface, marks the runtime data of a step.
package be.ibridge.kettle.trans.step;

public interface StepDataInterface
{
}
