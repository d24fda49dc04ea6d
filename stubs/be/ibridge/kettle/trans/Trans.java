// Stand-in for Kettle 2.x (the host program), written from its callers:
// Trans, a running transformation.
package be.ibridge.kettle.trans;

public class Trans
{
	private TransMeta transMeta;

	public Trans(TransMeta transMeta)
	{
		this.transMeta = transMeta;
	}

	public TransMeta getTransMeta()
	{
		return transMeta;
	}
}
