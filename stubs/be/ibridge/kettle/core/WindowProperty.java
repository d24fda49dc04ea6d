// Stand-in for Kettle 2.x (the host program), written from its callers:
// WindowProperty, the remembered position and size of a dialog, named by its title.
package be.ibridge.kettle.core;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class WindowProperty
{
	private String name;
	private Rectangle bounds;

	public WindowProperty(Shell shell)
	{
		name = shell.getText();
		bounds = shell.getBounds();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Gives the shell the stored position and size.
	 */
	public void setShell(Shell shell)
	{
		shell.setBounds(bounds);
	}
}
