// Stand-in for Kettle 2.x (the host program), written from its callers:
// BaseStepMeta, the base class of a step plug-in's settings.
package be.ibridge.kettle.trans.step;

public class BaseStepMeta implements Cloneable
{
	private boolean changed = false;

	public BaseStepMeta()
	{
	}

	public void setChanged()
	{
		changed = true;
	}

	public void setChanged(boolean ch)
	{
		changed = ch;
	}

	public boolean hasChanged()
	{
		return changed;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
}
