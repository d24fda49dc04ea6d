// Stand-in for Kettle 2.x (the host program), written from its callers:
// StepMetaInterface, the settings of a step plug-in.
package be.ibridge.kettle.trans.step;

import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.exception.KettleException;
import be.ibridge.kettle.core.exception.KettleXMLException;
import be.ibridge.kettle.repository.Repository;
import be.ibridge.kettle.trans.Trans;
import be.ibridge.kettle.trans.TransMeta;

import java.util.ArrayList;
import java.util.Hashtable;

import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

public interface StepMetaInterface
{
	public void setDefault();

	public Row getFields(Row r, String name, Row info);

	public String getXML();

	public void loadXML(Node stepnode, ArrayList databases, Hashtable counters) throws KettleXMLException;

	public void readRep(Repository rep, long id_step, ArrayList databases, Hashtable counters) throws KettleException;

	public void saveRep(Repository rep, long id_transformation, long id_step) throws KettleException;

	public void check(ArrayList remarks, StepMeta stepMeta, Row prev, String input[], String output[], Row info);

	public StepDialogInterface getDialog(Shell shell, StepMetaInterface meta, TransMeta transMeta, String name);

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface sdi, int cnr, TransMeta transMeta, Trans disp);

	public StepDataInterface getStepData();

	public Object clone();
}
