/*
 * Holds the step's runtime state as two public fields, an SAP Connection and a BAPI, both starting
 * as null.
 */
package de.calnovo.sapconn.kettle;

import be.ibridge.kettle.trans.step.BaseStepData;
import be.ibridge.kettle.trans.step.StepDataInterface;

import de.calnovo.sapconn.BAPI;
import de.calnovo.sapconn.Connection;

public class SapBAPIData extends BaseStepData implements StepDataInterface {
	public Connection con = null;
	public BAPI bapi = null;
	
	/** 
	 *Constructor
	 */
	public SapBAPIData() {
		super();
	}
}
