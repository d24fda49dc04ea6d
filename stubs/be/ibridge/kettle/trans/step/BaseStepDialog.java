// Stand-in for Kettle 2.x (the host program), written from its callers:
// BaseStepDialog, the base class of a step's settings dialog.
package be.ibridge.kettle.trans.step;

import be.ibridge.kettle.core.Props;
import be.ibridge.kettle.core.WindowProperty;
import be.ibridge.kettle.trans.TransMeta;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BaseStepDialog extends Dialog
{
	// narrowest width of a newly packed dialog
	private static final int MIN_WIDTH = 500;

	protected Shell shell;
	protected Props props;
	protected String stepname;
	protected TransMeta transMeta;
	protected boolean changed;

	protected Label wlStepname;
	protected Text wStepname;
	protected FormData fdlStepname, fdStepname;

	protected Button wOK, wCancel;
	protected Listener lsOK, lsCancel;
	protected SelectionAdapter lsDef;

	public BaseStepDialog(Shell parent, BaseStepMeta baseStepMeta, TransMeta transMeta, String stepname)
	{
		super(parent, SWT.NONE);
		this.props = Props.getInstance();
		this.transMeta = transMeta;
		this.stepname = stepname;
	}

	/**
	 * Gives the shell the size stored under its title, else its packed size (at least MIN_WIDTH
	 * wide).
	 */
	public void setSize()
	{
		WindowProperty winprop = props.getScreen(shell.getText());
		if (winprop != null)
		{
			winprop.setShell(shell);
		}
		else
		{
			shell.pack();
			Point size = shell.getSize();
			if (size.x < MIN_WIDTH) shell.setSize(MIN_WIDTH, size.y);
		}
	}

	/**
	 * Remembers the shell's position and size under its title, then closes it.
	 */
	public void dispose()
	{
		props.setScreen(new WindowProperty(shell));
		shell.dispose();
	}

	/**
	 * Puts the buttons in a centered row below lastControl, all as wide as the widest one.
	 * The composite must have a FormLayout.
	 */
	public static void positionBottomButtons(Composite composite, Button[] buttons, int margin, Control lastControl)
	{
		int width = 0;
		for (int i = 0; i < buttons.length; i++)
		{
			Point size = buttons[i].computeSize(SWT.DEFAULT, SWT.DEFAULT);
			if (size.x > width) width = size.x;
		}
		int total = buttons.length * width + (buttons.length - 1) * margin;

		for (int i = 0; i < buttons.length; i++)
		{
			FormData fd = new FormData();
			fd.width = width;
			fd.top = new FormAttachment(lastControl, margin * 3);
			if (i == 0) fd.left = new FormAttachment(50, -total / 2);
			else fd.left = new FormAttachment(buttons[i - 1], margin);
			buttons[i].setLayoutData(fd);
		}
	}
}
