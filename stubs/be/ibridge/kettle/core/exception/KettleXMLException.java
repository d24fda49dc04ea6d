// Stand-in for Kettle 2.x (the host program), written from its callers:
// KettleXMLException, thrown when step settings cannot be read from XML.
package be.ibridge.kettle.core.exception;

public class KettleXMLException extends KettleException
{
	public KettleXMLException()
	{
		super();
	}

	public KettleXMLException(String message)
	{
		super(message);
	}

	public KettleXMLException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public KettleXMLException(Throwable cause)
	{
		super(cause);
	}
}
