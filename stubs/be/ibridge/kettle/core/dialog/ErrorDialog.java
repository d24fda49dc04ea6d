// Stand-in for Kettle 2.x (the host program), written from its callers:
// ErrorDialog, reports an error with its stack trace; the constructor shows it and returns once
// it is closed.
package be.ibridge.kettle.core.dialog;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ErrorDialog extends Dialog
{
	public ErrorDialog(Shell parent, String title, String message, Throwable t)
	{
		super(parent, SWT.NONE);

		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		System.err.println(title);
		System.err.println(message);
		System.err.print(trace.toString());

		Display display = parent.getDisplay();
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new GridLayout(1, false));

		// exceptions often carry no message
		Label wMessage = new Label(shell, SWT.LEFT | SWT.WRAP);
		wMessage.setText(message == null ? "" : message);
		GridData gdMessage = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdMessage.widthHint = 600;
		wMessage.setLayoutData(gdMessage);

		Text wTrace = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		wTrace.setText(trace.toString());
		GridData gdTrace = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdTrace.widthHint = 600;
		gdTrace.heightHint = 250;
		wTrace.setLayoutData(gdTrace);

		Button wOK = new Button(shell, SWT.PUSH);
		wOK.setText("OK");
		wOK.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		wOK.addListener(SWT.Selection, new Listener()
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
	}
}
