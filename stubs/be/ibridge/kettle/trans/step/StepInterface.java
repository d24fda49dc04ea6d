// Stand-in for Kettle 2.x (the host program), written from its callers:
// StepInterface, a step that runs in a transformation.
package be.ibridge.kettle.trans.step;

import be.ibridge.kettle.core.exception.KettleException;

public interface StepInterface
{
	public boolean init(StepMetaInterface smi, StepDataInterface sdi);

	public void dispose(StepMetaInterface smi, StepDataInterface sdi);

	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException;

	public void run();

	public long getErrors();

	public boolean isStopped();
}
