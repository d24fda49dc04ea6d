// Stand-in for Kettle 2.x (the host program), written from its callers:
// KettleDatabaseException, thrown by the repository.
package be.ibridge.kettle.core.exception;

public class KettleDatabaseException extends KettleException
{
	public KettleDatabaseException()
	{
		super();
	}

	public KettleDatabaseException(String message)
	{
		super(message);
	}

	public KettleDatabaseException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public KettleDatabaseException(Throwable cause)
	{
		super(cause);
	}
}
