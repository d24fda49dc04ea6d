// Stand-in for Kettle 2.x (the host program), written from its callers:
// StepDialogInterface, a step's settings dialog.
package be.ibridge.kettle.trans.step;

public interface StepDialogInterface
{
	/**
	 * Shows the dialog until it is closed; the (new) step name, or null when cancelled.
	 */
	public String open();
}
