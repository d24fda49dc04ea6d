// Stand-in for Kettle 2.x (the host program), written from its callers:
// Props, the host's look settings and remembered dialog sizes (kept in memory).
package be.ibridge.kettle.core;

import java.util.Hashtable;

import org.eclipse.swt.widgets.Control;

public class Props
{
	private static Props props = new Props();

	// WindowProperty by name
	private Hashtable screens = new Hashtable();

	private Props()
	{
	}

	public static Props getInstance()
	{
		return props;
	}

	/**
	 * Gives a widget the host's look: here the display's system font.
	 */
	public void setLook(Control control)
	{
		control.setFont(control.getDisplay().getSystemFont());
	}

	/**
	 * Percentage of a dialog's width at which the labels end and the input fields start.
	 */
	public int getMiddlePct()
	{
		return 35;
	}

	/**
	 * The stored window property for that title, or null.
	 */
	public WindowProperty getScreen(String title)
	{
		return (WindowProperty) screens.get(title);
	}

	public void setScreen(WindowProperty winprop)
	{
		screens.put(winprop.getName(), winprop);
	}
}
