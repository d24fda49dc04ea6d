// Stand-in for Kettle 2.x (the host program), written from its callers:
// SelectRowDialog, shows rows in a table and lets the user pick one.
package be.ibridge.kettle.core.dialog;

import be.ibridge.kettle.core.Row;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SelectRowDialog extends Dialog
{
	// Row objects, all laid out like the first one
	private ArrayList rows;
	private Row result;

	public SelectRowDialog(Shell parent, int style, ArrayList rows)
	{
		super(parent, style);
		this.rows = rows;
	}

	/**
	 * The text of the dialog's window.
	 */
	public void setTitle(String title)
	{
		setText(title);
	}

	/**
	 * Shows the rows until the dialog is closed: the selected row after OK (null when none is
	 * selected), null after Cancel or closing the window.
	 */
	public Row open()
	{
		Shell parent = getParent();
		Display display = parent.getDisplay();
		result = null;

		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));

		final Table wTable = new Table(shell, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		wTable.setHeaderVisible(true);
		wTable.setLinesVisible(true);
		GridData gdTable = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdTable.heightHint = 300;
		wTable.setLayoutData(gdTable);

		if (rows.size() > 0)
		{
			Row first = (Row) rows.get(0);
			for (int c = 0; c < first.size(); c++)
			{
				TableColumn column = new TableColumn(wTable, SWT.LEFT);
				column.setText(first.getValue(c).getName());
			}
			for (int r = 0; r < rows.size(); r++)
			{
				Row row = (Row) rows.get(r);
				TableItem item = new TableItem(wTable, SWT.NONE);
				for (int c = 0; c < row.size(); c++)
				{
					String s = row.getValue(c).getString();
					item.setText(c, s == null ? "" : s);
				}
			}
			for (int c = 0; c < first.size(); c++)
			{
				wTable.getColumn(c).pack();
			}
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
				int index = wTable.getSelectionIndex();
				if (index >= 0) result = (Row) rows.get(index);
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
		// the table starts without a selection (GTK selects the first row when it gets the focus)
		wTable.deselectAll();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		return result;
	}
}
