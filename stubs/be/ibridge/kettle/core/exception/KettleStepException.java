// Stand-in for Kettle 2.x (the host program), written from its callers:
// KettleStepException, thrown when step fields cannot be worked out.
package be.ibridge.kettle.core.exception;

public class KettleStepException extends KettleException
{
	public KettleStepException()
	{
		super();
	}

	public KettleStepException(String message)
	{
		super(message);
	}

	public KettleStepException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public KettleStepException(Throwable cause)
	{
		super(cause);
	}
}
