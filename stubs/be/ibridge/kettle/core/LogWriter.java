// Stand-in for Kettle 2.x (the host program), written from its callers:
// LogWriter, the host's one log, printing to the console.
package be.ibridge.kettle.core;

public class LogWriter
{
	public static final int LOG_LEVEL_ERROR    = 1;
	public static final int LOG_LEVEL_BASIC    = 3;
	public static final int LOG_LEVEL_DEBUG    = 5;
	public static final int LOG_LEVEL_ROWLEVEL = 6;

	private static LogWriter logWriter = new LogWriter();

	private int level = LOG_LEVEL_BASIC;

	private LogWriter()
	{
	}

	public static LogWriter getInstance()
	{
		return logWriter;
	}

	public void setLogLevel(int level)
	{
		this.level = level;
	}

	public boolean isDebug()
	{
		return level >= LOG_LEVEL_DEBUG;
	}

	public boolean isRowLevel()
	{
		return level >= LOG_LEVEL_ROWLEVEL;
	}

	/**
	 * Prints "subject - message" when the message's level is within the current level; errors go
	 * to System.err, everything else to System.out.
	 */
	public void println(int level, String subject, String message)
	{
		if (level > this.level) return;
		String line = new StringBuffer().append(subject).append(" - ").append(message).toString();
		if (level == LOG_LEVEL_ERROR) System.err.println(line);
		else System.out.println(line);
	}
}
