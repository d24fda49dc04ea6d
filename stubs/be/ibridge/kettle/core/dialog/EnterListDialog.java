// Stand-in for Kettle 2.x (the host program), written from its callers:
// EnterListDialog, lets the user pick several strings from a list.
package be.ibridge.kettle.core.dialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class EnterListDialog extends Dialog
{
	private String[] list;
	// strings selected when the dialog opens
	private ArrayList selection = new ArrayList();
	private String[] result;

	public EnterListDialog(Shell parent, int style, String[] list)
	{
		super(parent, style);
		this.list = list;
	}

	/**
	 * Selects these strings when the dialog opens.
	 */
	public void addToSelection(String[] strings)
	{
		for (int i = 0; i < strings.length; i++)
		{
			selection.add(strings[i]);
		}
	}

	/**
	 * Shows the list until the dialog is closed: the selected strings in list order after OK,
	 * null after Cancel or closing the window.
	 */
	public String[] open()
	{
		Shell parent = getParent();
		Display display = parent.getDisplay();
		result = null;

		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText("Select fields");
		shell.setLayout(new GridLayout(1, false));

		final List wList = new List(shell, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		GridData gdList = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdList.heightHint = 300;
		wList.setLayoutData(gdList);
		wList.setItems(list);
		for (int i = 0; i < list.length; i++)
		{
			if (selection.contains(list[i])) wList.select(i);
		}

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		Button wOK = new Button(buttons, SWT.PUSH);
		wOK.setText("OK");
		wOK.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button wCancel = new Button(buttons, SWT.PUSH);
		wCancel.setText("Cancel");
		wCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		wOK.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				int[] indices = wList.getSelectionIndices();
				Arrays.sort(indices);
				result = new String[indices.length];
				for (int i = 0; i < indices.length; i++)
				{
					result[i] = wList.getItem(indices[i]);
				}
				shell.dispose();
			}
		});
		wCancel.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				shell.dispose();
			}
		});

		shell.pack();
		shell.open();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		return result;
	}
}
