/*
 * Holds per-step state: a connection, a TableMetaData and a TableRead object, each null until
 * assigned.
 */
package de.calnovo.sapconn.kettle;

import be.ibridge.kettle.trans.step.BaseStepData;
import be.ibridge.kettle.trans.step.StepDataInterface;

import de.calnovo.sapconn.Connection;
import de.calnovo.sapconn.TableMetaData;
import de.calnovo.sapconn.TableRead;

public class SapconnData extends BaseStepData implements StepDataInterface
{
	// remembers the current connection
	public Connection con;
	
	public TableMetaData tmd;
	public TableRead table;
	

	/**
	 * All three references start as null, so users can test them before use.
	 */
	public SapconnData()
	{
		super();

		con = null;
		tmd = null;
		table = null;
	}
}
