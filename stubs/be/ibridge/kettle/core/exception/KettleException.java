// Stand-in for Kettle 2.x (the host program), written from its callers:
// KettleException, the base class of the host's checked exceptions.
package be.ibridge.kettle.core.exception;

public class KettleException extends Exception
{
	public KettleException()
	{
		super();
	}

	public KettleException(String message)
	{
		super(message);
	}

	public KettleException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public KettleException(Throwable cause)
	{
		super(cause);
	}
}
