/*
 * Builds and runs an SWT dialog that edits the settings of a Kettle step, held in a SapconnMeta,
 * which reads from a table over one of the transformation's SAP R/3 connections. open() first
 * checks the license state, then lays out the widgets, fills them from the meta through getData()
 * and runs the event loop until the shell is disposed. ok() validates the input and writes the
 * widgets back to the meta, while cancel() discards the edits. The Find and Add buttons go through
 * selectTable() and selectFields(), which push the chosen connection name into the meta before
 * querying table metadata; ok() and cancel() both reset that name to an empty string. open()
 * returns the step name, or null when the user cancels or the license check stops the dialog.
 */
package de.calnovo.sapconn.kettle;

import be.ibridge.kettle.core.Const;
import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.database.DatabaseMeta;
import be.ibridge.kettle.core.dialog.EnterListDialog;
import be.ibridge.kettle.core.exception.KettleStepException;
import be.ibridge.kettle.core.value.Value;
import be.ibridge.kettle.trans.TransMeta;
import be.ibridge.kettle.trans.step.BaseStepDialog;
import be.ibridge.kettle.trans.step.BaseStepMeta;
import be.ibridge.kettle.trans.step.StepDialogInterface;

import de.calnovo.sapconn.Sapconn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SapconnDialog extends BaseStepDialog implements StepDialogInterface
{
	
	/**
	 * The step settings being edited. getData() reads from it, ok() writes back to it, and the
	 * helper searches query SAP metadata through it.
	 */
	private SapconnMeta input;
	@SuppressWarnings("unused")
	private Value value;
	
	private Label      wlConnection;
	private CCombo     wConnection;
	private FormData   fdlConnection, fdConnection;
	
	private Label      wlTablename;
	private Text       wTablename;
	private Button     wbTablename;
	private FormData   fdlTablename, fdbTablename, fdTablename;

	private Label      wlField;
	private Text       wField;
	private Button     wbField;
	private FormData   fdlField, fdbField, fdField;

	private Label      wlOptionClause;
	private Text       wOptionClause;
	private Button     wbOptionClause;
	private Button     wbOptionClauseGetKeys;
	private FormData   fdlOptionClause, fdbOptionClause, fdOptionClause, fdbOptionClauseGetKeys;

	private Label      wlSkipRows;
	private Text       wSkipRows;
	private FormData   fdlSkipRows, fdSkipRows;
	
	private Label      wlMaxRows;
	private Text       wMaxRows;
	private FormData   fdlMaxRows, fdMaxRows;
	
	private Label      wlBlockSize;
	private Text       wBlockSize;
	private FormData   fdlBlockSize, fdBlockSize;
	
	private Label      wlOuterJoin;
	private Button     wOuterJoin;
	private FormData   fdlOuterJoin, fdOuterJoin;
	
	private Label      wlDateAsString;
	private Button     wDateAsString;
	private FormData   fdlDateAsString, fdDateAsString;
	
	private Label      wlDemo;
	private FormData   fdlDemo;

	/**
	 * Created in open() and freed by the shell's dispose listener, so they live exactly as long as
	 * the dialog. selectFields() switches between them while it runs metadata queries.
	 */
	private Cursor cursorWait, cursorNormal;

	/**
	 * License button and its listener. They stay visible only while the license state is not a
	 * full license, which is code 0.
	 */
	private Button wEnterLicense;
	private Listener lsenterLicense;

	public SapconnDialog(Shell parent, Object in, TransMeta transMeta, String sname)
	{
		// The same object is passed to the base class as a BaseStepMeta and kept here as a
		// SapconnMeta, so both views refer to one instance.
		super(parent, (BaseStepMeta)in, transMeta, sname);
		input = (SapconnMeta)in;
	}

	public String open()
	{
		Shell parent = getParent();
		
		Sapconn.getInstance();
		// Before any widget is built, an unlicensed install must either be rejected or get a
		// license through the license dialog. Only a full pass through this block lets the dialog
		// open.
		if(!Sapconn.isLicensed())
		{
			// 3: outdated program version
			if(Sapconn.getLicensedAsDemo()==3)
			{
				MessageBox mb = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
				mb.setMessage("PSC0038 - You have an outdated version of ProSAPCONN. Please contact support@vendor.example");
				mb.setText("ERROR");
				mb.open();				
				// Code 3 ends the dialog at once with a null step name, so the caller treats it as
				// cancelled. No license dialog is offered in this case.
				return null;
			}
			// 2: demo license no longer valid
			if(Sapconn.getLicensedAsDemo()==2)
			{
				MessageBox mb = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
				mb.setMessage("PSC0037 - Demo: Your demo license is no longer valid. Please contact support@vendor.example");
				mb.setText("ERROR");
				mb.open();				
			}
			// Code 2 falls through to this point after its message, as does any other unlicensed
			// state. If the license dialog reports failure, open() returns null.
			SapconnLicenseDialog ld = new SapconnLicenseDialog(parent, getStyle(), input, props);
			if(!ld.open())
			{
				MessageBox mb = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
				mb.setMessage("You have to enter a license code or trial code for using ProSAPCONN.");
				mb.setText("ERROR");
				mb.open();				
				return null;
			}			
		}
		
		Display display = parent.getDisplay();

		// These cursors hold native resources, so the dispose listener further down must release
		// them.
		cursorWait   = new Cursor(display, SWT.CURSOR_WAIT);
		cursorNormal   = new Cursor(display, SWT.CURSOR_ARROW);
		
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);		
		props.setLook(shell);
		
		// Shared by every text widget, so any edit marks the meta as changed.
		ModifyListener lsMod = new ModifyListener() 
		{
			public void modifyText(ModifyEvent e) 
			{
				input.setChanged();
			}
		};
		
		// The changed flag is captured before the widgets exist. getData() fills the texts, which
		// fires lsMod and sets the flag, and the flag is restored from this value afterwards.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth  = 5;
		formLayout.marginHeight = 5;
		shell.setLayout(formLayout);
		shell.setText("ProSAPCONN - VENDOR SAP Connector - www.vendor.example");		
		
		// Labels run from the left edge to the middle percentage minus the margin, and inputs run
		// from the middle to the right edge. Each row's top is attached to the widget of the row
		// above, so a new row must be attached in the same chain.
		int middle = props.getMiddlePct();
		int length = 350;
		int margin = 4;
		int width  = 400;
		
		wlStepname = new Label(shell, SWT.RIGHT);
		wlStepname.setText("Step name ");
		props.setLook(wlStepname);
		fdlStepname = new FormData();
		fdlStepname.left       = new FormAttachment(0, 0);
		fdlStepname.right      = new FormAttachment(middle, -margin);
		fdlStepname.top        = new FormAttachment(0, margin);
		wlStepname.setLayoutData(fdlStepname);
		
		wStepname = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wStepname.setText(stepname);
		props.setLook(wStepname);
		wStepname.addModifyListener(lsMod);
		fdStepname = new FormData();
		fdStepname.left        = new FormAttachment(middle,   0);
		fdStepname.top         = new FormAttachment(0, margin);
		fdStepname.right       = new FormAttachment(100, -margin);
		wStepname.setLayoutData(fdStepname);
		
		wlConnection = new Label(shell, SWT.RIGHT);
		wlConnection.setText("SAP Connection ");
		props.setLook(wlConnection);
		fdlConnection = new FormData();
		fdlConnection.left       = new FormAttachment(0, 0);
		fdlConnection.right      = new FormAttachment(middle, -margin);
		fdlConnection.top        = new FormAttachment(wStepname, margin);
		wlConnection.setLayoutData(fdlConnection);
		
		wConnection = new CCombo(shell, SWT.BORDER | SWT.READ_ONLY);
		props.setLook(wConnection);
		// The combo lists only the transmeta databases that selectSAPR3Databases returns. Because
		// it is read-only, the user cannot type a connection name that is not in the list.
		ArrayList sap = Const.selectSAPR3Databases(transMeta.getDatabases());
	    for (int i=0;i<sap.size();i++)
	    {
	    	DatabaseMeta sapr3 = (DatabaseMeta)sap.get(i);
			wConnection.add(sapr3.getName());
		}

		fdConnection = new FormData();
		fdConnection.left        = new FormAttachment(middle,  0);
		fdConnection.top         = new FormAttachment(wStepname, margin);
		fdConnection.right       = new FormAttachment(100, -margin);
		wConnection.setLayoutData(fdConnection);

		wlTablename = new Label(shell, SWT.RIGHT);
		wlTablename.setText("Tablename ");
		props.setLook(wlTablename);
		fdlTablename = new FormData();
		fdlTablename.left        = new FormAttachment(0, 0);
		fdlTablename.right       = new FormAttachment(middle, -margin);
		fdlTablename.top         = new FormAttachment(wConnection, margin);
		wlTablename.setLayoutData(fdlTablename);

		wbTablename = new Button(shell, SWT.PUSH);
		wbTablename.setText("Find table...");
		props.setLook(wbTablename);
		fdbTablename = new FormData();
		fdbTablename.right       = new FormAttachment(100, -margin);
		fdbTablename.top         = new FormAttachment(wConnection, margin);
		wbTablename.setLayoutData(fdbTablename);

		wTablename = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wTablename);
		wTablename.addModifyListener(lsMod);
		fdTablename = new FormData();
		fdTablename.left         = new FormAttachment(middle,   0);
		// The text field ends at the Find button, which is pinned to the right edge, so the button
		// keeps its natural width and the field takes up the rest.
		fdTablename.right        = new FormAttachment(wbTablename, -margin);
		fdTablename.top          = new FormAttachment(wConnection, margin);
		wTablename.setLayoutData(fdTablename);
		
		wbTablename.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent arg0)
			{
				// selectTable() returns the old text when the search is cancelled, left blank or
				// fails, so this never clears the field.
				wTablename.setText(selectTable(wTablename.getText()));
			}
		});
		
		wlField = new Label(shell, SWT.RIGHT);
		wlField.setText("Selected fields (empty: all) ");
		props.setLook(wlField);
		fdlField = new FormData();
		fdlField.left        = new FormAttachment(0, 0);
		fdlField.right       = new FormAttachment(middle, -margin);
		fdlField.top         = new FormAttachment(wTablename, margin);
		wlField.setLayoutData(fdlField);

		wbField = new Button(shell, SWT.PUSH);
		wbField.setText("Find fields...");
		props.setLook(wbField);
		fdbField = new FormData();
		fdbField.right       = new FormAttachment(100, -margin);
		fdbField.top         = new FormAttachment(wTablename, margin);
		wbField.setLayoutData(fdbField);

		wField = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.LEFT | SWT.V_SCROLL | SWT.BORDER);
		props.setLook(wField);
		wField.addModifyListener(lsMod);
		fdField = new FormData();
		fdField.left         = new FormAttachment(middle,   0);
		fdField.right        = new FormAttachment(wbField,  -margin);
		fdField.top          = new FormAttachment(wTablename, margin);
		fdField.height       = 50;
		wField.setLayoutData(fdField);		
		
		wbField.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent arg0)
			{
				// Mode flags false and false: a plain field list, which replaces the current text
				// with the new selection.
				wField.setText(selectFields(wField.getText(), false, false));
			}
		});
		
		wlOptionClause = new Label(shell, SWT.RIGHT);
		wlOptionClause.setText("Where clause (ABAP OpenSQL) ");
		props.setLook(wlOptionClause);
		fdlOptionClause = new FormData();
		fdlOptionClause.left        = new FormAttachment(0, 0);
		fdlOptionClause.right       = new FormAttachment(middle, -margin);
		fdlOptionClause.top         = new FormAttachment(wField, margin);
		wlOptionClause.setLayoutData(fdlOptionClause);

		wbOptionClause = new Button(shell, SWT.PUSH);
		wbOptionClause.setText("Add fields...");
		props.setLook(wbOptionClause);
		fdbOptionClause = new FormData();
		fdbOptionClause.right       = new FormAttachment(100, -margin);
		fdbOptionClause.top         = new FormAttachment(wField, margin);
		wbOptionClause.setLayoutData(fdbOptionClause);
		
		wbOptionClauseGetKeys = new Button(shell, SWT.PUSH);
		wbOptionClauseGetKeys.setText("Key fields...");
		props.setLook(wbOptionClauseGetKeys);
		fdbOptionClauseGetKeys = new FormData();
		fdbOptionClauseGetKeys.right       = new FormAttachment(100, -margin);
		fdbOptionClauseGetKeys.top         = new FormAttachment(wbOptionClause, margin);
		wbOptionClauseGetKeys.setLayoutData(fdbOptionClauseGetKeys);

		wOptionClause = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.LEFT | SWT.V_SCROLL | SWT.BORDER);
		props.setLook(wOptionClause);
		wOptionClause.addModifyListener(lsMod);
		fdOptionClause = new FormData();
		fdOptionClause.left         = new FormAttachment(middle,  0);
		// The text is attached to the lower Key fields button. Both buttons are pinned to the
		// right edge, so the text stops before whichever is wider in its right column.
		fdOptionClause.right        = new FormAttachment(wbOptionClauseGetKeys,  -margin);
		fdOptionClause.top          = new FormAttachment(wField, margin);
		fdOptionClause.height       = 50;
		wOptionClause.setLayoutData(fdOptionClause);		
		wbOptionClause.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent arg0)
			{
				// Where-clause mode: the chosen conditions are appended to the existing clause
				// with AND rather than replacing it.
				wOptionClause.setText(selectFields(wOptionClause.getText(), true, false));
			}
		});
		wbOptionClauseGetKeys.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent arg0)
			{
				// Key-field mode: the conditions for the table's key fields are appended to the
				// current clause without a picker dialog.
				wOptionClause.setText(selectFields(wOptionClause.getText(), false, true));
			}
		});
		
		wlSkipRows = new Label(shell, SWT.RIGHT);
		wlSkipRows.setText("Number of lines to skip ");
		props.setLook(wlSkipRows);
		fdlSkipRows = new FormData();
		fdlSkipRows.left       = new FormAttachment(0, 0);
		fdlSkipRows.right      = new FormAttachment(middle, -margin);
		fdlSkipRows.top        = new FormAttachment(wOptionClause, margin);
		wlSkipRows.setLayoutData(fdlSkipRows);
		
		wSkipRows = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.LEFT | SWT.V_SCROLL | SWT.BORDER);
		props.setLook(wSkipRows);
		wSkipRows.addModifyListener(lsMod);
		fdSkipRows = new FormData();
		fdSkipRows.left        = new FormAttachment(middle,   0);
		fdSkipRows.right       = new FormAttachment(100, -margin);
		fdSkipRows.top         = new FormAttachment(wOptionClause, margin);
		wSkipRows.setLayoutData(fdSkipRows);

		wlMaxRows = new Label(shell, SWT.RIGHT);
		wlMaxRows.setText("Maximum number of lines to return ");
		props.setLook(wlMaxRows);
		fdlMaxRows = new FormData();
		fdlMaxRows.left       = new FormAttachment(0, 0);
		fdlMaxRows.right      = new FormAttachment(middle, -margin);
		fdlMaxRows.top        = new FormAttachment(wSkipRows, margin);
		wlMaxRows.setLayoutData(fdlMaxRows);

		wMaxRows = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wMaxRows);
		wMaxRows.addModifyListener(lsMod);
		fdMaxRows = new FormData();
		fdMaxRows.left        = new FormAttachment(middle, 0);
		fdMaxRows.right       = new FormAttachment(100, -margin);
		fdMaxRows.top         = new FormAttachment(wSkipRows, margin);
		wMaxRows.setLayoutData(fdMaxRows);
		
		wlBlockSize = new Label(shell, SWT.RIGHT);
		wlBlockSize.setText("Block Size in KB ");
		props.setLook(wlBlockSize);
		fdlBlockSize = new FormData();
		fdlBlockSize.left       = new FormAttachment(0, 0);
		fdlBlockSize.right      = new FormAttachment(middle, -margin);
		fdlBlockSize.top        = new FormAttachment(wMaxRows, margin);
		wlBlockSize.setLayoutData(fdlBlockSize);
		
		wBlockSize = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wBlockSize);
		wBlockSize.addModifyListener(lsMod);
		fdBlockSize = new FormData();
		fdBlockSize.left        = new FormAttachment(middle, 0);
		fdBlockSize.right       = new FormAttachment(100, -margin);
		fdBlockSize.top         = new FormAttachment(wMaxRows, margin);
		wBlockSize.setLayoutData(fdBlockSize);

		wlOuterJoin = new Label(shell, SWT.RIGHT);
		wlOuterJoin.setText("When joining: use outer join? ");
		props.setLook(wlOuterJoin);
		fdlOuterJoin = new FormData();
		fdlOuterJoin.left = new FormAttachment(0, 0);
		fdlOuterJoin.top  = new FormAttachment(wBlockSize, margin);
		fdlOuterJoin.right= new FormAttachment(middle, -margin);
		wlOuterJoin.setLayoutData(fdlOuterJoin);
		wOuterJoin = new Button(shell, SWT.CHECK );
		props.setLook(wOuterJoin);
		fdOuterJoin = new FormData();
		fdOuterJoin.left = new FormAttachment(middle, 0);
		fdOuterJoin.top  = new FormAttachment(wBlockSize, margin);
		fdOuterJoin.right= new FormAttachment(100, -margin);
		wOuterJoin.setLayoutData(fdOuterJoin);

		wlDateAsString = new Label(shell, SWT.RIGHT);
		wlDateAsString.setText("Set Date/Time-type as String? ");
		props.setLook(wlDateAsString);
		fdlDateAsString = new FormData();
		fdlDateAsString.left = new FormAttachment(0, 0);
		fdlDateAsString.top  = new FormAttachment(wOuterJoin, margin);
		fdlDateAsString.right= new FormAttachment(middle, -margin);
		wlDateAsString.setLayoutData(fdlDateAsString);
		wDateAsString = new Button(shell, SWT.CHECK );
		props.setLook(wDateAsString);
		fdDateAsString = new FormData();
		fdDateAsString.left = new FormAttachment(middle, 0);
		fdDateAsString.top  = new FormAttachment(wOuterJoin, margin);
		fdDateAsString.right= new FormAttachment(100, -margin);
		wDateAsString.setLayoutData(fdDateAsString);

		wOK = new Button(shell, SWT.PUSH);
		wOK.setText("  &OK  ");		
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText("  &Cancel  ");
		wEnterLicense = new Button(shell, SWT.PUSH);
		wEnterLicense.setText(" &License ");
		wlDemo = new Label(shell, SWT.LEFT);
		wlDemo.setText(" Not licensed, please visit www.vendor.example/prosapconn");
		props.setLook(wlDemo);
		fdlDemo = new FormData();
		// The hint sits to the right of the License button and below the last checkbox. Both are
		// hidden together when the license is full.
		fdlDemo.left = new FormAttachment(wEnterLicense, margin*2);
		fdlDemo.right= new FormAttachment(100, -margin);
		fdlDemo.top  = new FormAttachment(wDateAsString, margin*3);
		wlDemo.setLayoutData(fdlDemo);
		// 0: full license, no demo hint needed
		if(Sapconn.getLicensedAsDemo()==0)
		{
			wEnterLicense.setVisible(false);
			wlDemo.setVisible(false);
		}		

		// The License button is positioned along with OK and Cancel even when it is hidden, so the
		// row keeps the same layout.
		BaseStepDialog.positionBottomButtons(shell, new Button[] { wOK, wCancel, wEnterLicense }, margin, wDateAsString);
		
		lsCancel   = new Listener() 
		{
			public void handleEvent(Event e) 
			{ 
				cancel(); 
			} 
		};

		lsOK       = new Listener() 
		{
			public void handleEvent(Event e) 
			{ 
				ok(); 
			} 
		};

		lsenterLicense       = new Listener() 
		{
			public void handleEvent(Event e) 
			{ 
				enterLicense(); 
			} 
		};

		
		wCancel.addListener   (SWT.Selection, lsCancel   );
		wOK.addListener       (SWT.Selection, lsOK       );
		wEnterLicense.addListener (SWT.Selection, lsenterLicense );

		// A default selection, such as pressing Enter in one of the texts or the combo listed
		// below, acts like OK.
		lsDef = new SelectionAdapter() 
		{
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				ok(); 
			} 
		};
		
		wStepname.addSelectionListener ( lsDef       );
		wConnection.addSelectionListener ( lsDef       );
		wTablename.addSelectionListener ( lsDef );
		wField.addSelectionListener ( lsDef );		
		wOptionClause.addSelectionListener ( lsDef );		
		wSkipRows.addSelectionListener ( lsDef );
		wMaxRows.addSelectionListener ( lsDef );
		wBlockSize.addSelectionListener ( lsDef );		

		// Checkboxes fire no modify events, so each one marks the meta as changed itself.
		wOuterJoin.addSelectionListener ( new SelectionAdapter() 
		{
				public void widgetSelected(SelectionEvent e) 
				{
					input.setChanged();
				}
		});

		wDateAsString.addSelectionListener ( new SelectionAdapter() 
		{
				public void widgetSelected(SelectionEvent e) 
				{
					input.setChanged();
				}
		});

		// Closing the window counts as Cancel, so the step name comes back null and the changed
		// flag is restored.
		shell.addShellListener( new ShellAdapter() 
		{
			public void shellClosed(ShellEvent e) 
			{ 
				cancel(); 
			} 
		} );

		shell.addDisposeListener( new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent arg0)
			{
				cursorWait.dispose();
				cursorNormal.dispose();
			}
		} );
		
		// setSize() runs before getData(), so the size depends on the layout and not on how long
		// the loaded values are.
		setSize(); 
		
		getData();
		// Undoes the change marks that getData() set through lsMod, so only real edits by the user
		// count.
		input.setChanged(changed);

		shell.open();
		// Blocks here until ok() or cancel() disposes the shell. stepname then holds the result
		// that those methods set.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		return stepname;
	}
	
	// Read the data from the SapconnMeta object and show it in this dialog.
	//
	public void getData() 
	{
		try{
			// Each value is set only when non-null, so a missing meta value leaves the widget
			// empty. Numbers are concatenated into strings, so a value of 0 is shown as "0".
			wStepname.selectAll();
			
			// The combo is read-only, so a name that is not among its items may not show up.
			if (input.getSelectedConnectionOrDialogConnection() != null) wConnection.setText(input.getSelectedConnectionOrDialogConnection());
			if (input.getTablename() != null) wTablename.setText(input.getTablename());
			if (input.getSelectedFields() != null) wField.setText(input.getSelectedFields());
			if (input.getOptionClause() != null) wOptionClause.setText(input.getOptionClause());
			wSkipRows.setText(""+input.getSkipRows());
			wMaxRows.setText(""+input.getMaxRows());
			wBlockSize.setText(""+input.getBlockSize());
			wOuterJoin.setSelection(input.isOuterJoin());
			wDateAsString.setSelection(input.isDateAsString());
		}
		catch(Exception e)
		{
			new be.ibridge.kettle.core.dialog.ErrorDialog(shell, "ProSAPCONN - VENDOR SAP Connector - www.vendor.example", e.getMessage(), e);			
		}
	}
	
	private void enterLicense()
	{
		try{
			SapconnLicenseDialog ld = new SapconnLicenseDialog(shell, getStyle(), input, props);
			// The hint and button are hidden only when the state has become a full license, code
			// 0. Any other result leaves them on screen.
			if(ld.open())
			{
				if(Sapconn.getLicensedAsDemo()==0)
				{
					wEnterLicense.setVisible(false);
					wlDemo.setVisible(false);
				}
			}	
		}
		catch(Exception e)
		{
			new be.ibridge.kettle.core.dialog.ErrorDialog(shell, "ProSAPCONN - VENDOR SAP Connector - www.vendor.example", e.getMessage(), e);			
		}		
	}
	
	private void cancel()
	{
		try{
			// A null step name tells the caller that the dialog was cancelled.
			stepname = null;
			// Clears the connection that selectTable() or selectFields() may have stored, so no
			// dialog-only choice is left in the meta.
			input.setSelectedConnectionInDialog("");
			// Restores the changed flag from before the dialog, which drops the marks that the
			// edits made.
			input.setChanged(changed);
			dispose();
		}
		catch(Exception e)
		{
			new be.ibridge.kettle.core.dialog.ErrorDialog(shell, "ProSAPCONN - VENDOR SAP Connector - www.vendor.example", e.getMessage(), e);			
		}
	}
	
	private void ok()
	{
		try{
			// Either failed check shows a message and returns without disposing, so the user can
			// correct the input. Nothing has been written to the meta at that point.
			if(wConnection.getText().trim().length()==0)
			{
				MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				mb.setMessage("Please select a valid SAP connection.");
				mb.setText("ERROR");
				mb.open();
				return;
			}
			
			if(wTablename.getText().trim().length()==0)
			{
				MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				mb.setMessage("Please enter a table name.");
				mb.setText("ERROR");
				mb.open();
				return;
			}
			
			stepname = wStepname.getText(); // return value
			// copy info to SapconnMeta
			input.setSelectedConnectionInDialog("");
			input.setSelectedConnection(wConnection.getText());
			input.setTablename(wTablename.getText());
			input.setSelectedFields(wField.getText());
			input.setOptionClause(wOptionClause.getText());
			// Non-numeric input falls back to the step's defaults.
			input.setSkipRows(Const.toInt(wSkipRows.getText(), SapconnMeta.DEFAULT_SKIP_ROWS));
			input.setMaxRows(Const.toInt(wMaxRows.getText(), SapconnMeta.DEFAULT_MAX_ROWS));
			input.setBlockSize(Const.toInt(wBlockSize.getText(), SapconnMeta.DEFAULT_BLOCK_SIZE));
			input.setOuterJoin(wOuterJoin.getSelection());
			input.setDateAsString(wDateAsString.getSelection());
			dispose();
		}
		catch(Exception e)
		{
			new be.ibridge.kettle.core.dialog.ErrorDialog(shell, "ProSAPCONN - VENDOR SAP Connector - www.vendor.example", e.getMessage(), e);			
		}
	}
	
	private String selectFields(String inFields, boolean whereClause, boolean addKeyFields)
	{
		// rv starts as the input text, so a missing connection, a failed query or a cancelled
		// picker returns the text unchanged.
		String rv = inFields; 
		// do fields selection 
		
		String[] allFields = null;   // all available fields in SAP table
		String[] inFieldsSplit = null;	 // selected fields as string[]
		Row row = new Row();   // specified fields in dialog as row
		Row info = new Row();  // auxiliary fields for getAllFields function
		Row previousRow = new Row();  // variables of previous row
		
		try{
			shell.setCursor(cursorWait);
			
			// The meta needs the current database list and the chosen connection name before
			// getAllFields() or getKeyFields() can reach SAP. The same two steps run in
			// selectTable().
			input.setDatabasesList(transMeta.getDatabases());
			
			if (wConnection.getText().length()>0)
			{
				input.setSelectedConnectionInDialog(wConnection.getText());
				
				// get selected fields into array	
				if (!whereClause && !addKeyFields && inFields !=null && inFields.length() > 0)
				{
					// Splitting "MATNR, MAKTX" gives "MATNR" and " MAKTX". The leading space is
					// trimmed only when a field name matches.
					inFieldsSplit = inFields.split(",");
				}
				
				// get all fields in SAP table
				row = input.getAllFields(row, "origin", info, wTablename.getText());
				allFields = row.getFieldNames();
				allFields= selectFieldsAddDesciption(allFields, row, whereClause);
				inFieldsSplit = selectFieldsAddDesciption(inFieldsSplit, row, whereClause);
				
				if(!addKeyFields)
				{
					rv = selectFieldsNoKeyFields(inFields, whereClause, rv, allFields, inFieldsSplit);
				}
				else
				{
					rv = selectFieldsKeyFields(rv, row);
				}
			}
			else
			{
				// Thrown so that the catch below shows the error dialog and rv keeps the original
				// text.
				throw new RuntimeException("PSC0016 - Please select a valid SAP connection.");
			}
		}
		catch(Exception e)
		{
			new be.ibridge.kettle.core.dialog.ErrorDialog(shell, "ProSAPCONN - VENDOR SAP Connector - www.vendor.example", e.getMessage(), e);			
		}
		finally
		{
			// Runs on success and on failure alike, so the wait cursor cannot stay on screen.
			shell.setCursor(cursorNormal);
		}

		return rv;
	}

	private String selectFieldsNoKeyFields(String inFields, boolean whereClause, String rv, String[] allFields,
			String[] inFieldsSplit)
	{
		EnterListDialog eld = new EnterListDialog(shell, SWT.NONE, allFields);
		// Preselects the entries of the current field list. These already carry the same " -
		// origin" suffix as the list items.
		if(inFieldsSplit!=null)  eld.addToSelection(inFieldsSplit);
		String[] selection = eld.open();
		
		if(selection!=null)
		{
			if(whereClause)
			{
				// Each picked entry looks like "BUKRS = '1234' - T001". Splitting at " - " keeps
				// the condition "BUKRS = '1234'", and it is appended to the existing clause. For
				// example, "A = 1" plus that pick gives "A = 1 AND BUKRS = '1234'".
				rv = inFields;
				for(int i=0; i<selection.length; i++)
				{
					String part = selection[i];
					String partHelper[] = part.split(" - ");
					if(rv.length()>0) rv += " AND ";
					rv += partHelper[0];
				}
			}
			else
			{
				// The list is rebuilt from scratch with the first space-separated token of each
				// entry. Picking "MATNR - MARA" and "MAKTX - MAKT" gives "MATNR, MAKTX".
				rv="";
				for(int i=0; i<selection.length; i++)
				{
					String part = selection[i];
					String partHelper[] = part.split(" ");
					if(rv.length()>0) rv+= ", ";
					rv+= partHelper[0];
				}				
			}
		}
		return rv;
	}

	private String selectFieldsKeyFields(String rv, Row row) throws KettleStepException
	{
		// The names of the previous step's fields are joined in upper case, for example "MANDT,
		// KUNNR". That string, with the table name, goes to
		// findTablesByFieldChecktableCombination. The values of the returned map are read below as
		// string arrays whose second element is a lookup field name.
		Row prevRow = transMeta.getPrevStepFields(stepname);
		TreeMap lookupFieldsRelations = null;
		if(prevRow!=null && prevRow.size()>0)
		{
			String lookupFieldsForChecktable = "";
			for(int i=0; i<prevRow.size(); i++)
			{
				Value lookupField = prevRow.getValue(i);
				if(lookupFieldsForChecktable.length()>0) lookupFieldsForChecktable+=", ";
				lookupFieldsForChecktable+=lookupField.getName().trim().toUpperCase();
			}
			lookupFieldsRelations = input.findTablesByFieldChecktableCombination(wTablename.getText(), lookupFieldsForChecktable, 0);
		}

		// Keys are iterated from a HashMap, so the order of the appended conditions is not fixed.
		// Every key adds one condition, and " AND " comes first whenever rv is already non-empty,
		// including the user's existing text.
		HashMap keys = input.getKeyFields(wTablename.getText());
		
		boolean lookupFieldGuessed = false;
		Iterator iter = keys.keySet().iterator();
		while(iter.hasNext())
		{
			String fn = (String)iter.next();
			if(rv.length()>0) rv+=" AND "; 
			Value field = row.searchValue(fn);

			boolean lookupFieldAdded = false;
			// The previous step fields are fetched again for every key field, so each key sees the
			// same list as the relation lookup above. A key field missing from the table row is
			// left to the "?" placeholder below.
			prevRow = transMeta.getPrevStepFields(stepname);
			if(field!=null && prevRow!=null && prevRow.size()>0)
			{
				for(int i=0; i<prevRow.size(); i++)
				{
					Value lookupField = prevRow.getValue(i);
					// First choice: a previous step field with the same name, compared
					// case-insensitively. It is written with its trimmed original case, for
					// example "KUNNR = [kunnr]".
					if(field.getName().trim().compareToIgnoreCase(lookupField.getName().trim())==0)
					{
						rv += fn+" = ["+lookupField.getName().trim()+"]";
						lookupFieldAdded = true;
						lookupFieldGuessed = true;
						break;
					}
				}	

				if(!lookupFieldAdded)
				{
					// Second choice: the first previous step field with the same type, length and
					// precision whose upper-cased name appears as the second element of some
					// relation. It is written in upper case.
					for(int i=0; i<prevRow.size(); i++)
					{
						Value lookupField = prevRow.getValue(i);
						if(field.getType()==lookupField.getType() && field.getLength()==lookupField.getLength()
								&& field.getPrecision()==lookupField.getPrecision())
						{
							String lufName = lookupField.getName().trim().toUpperCase();
							boolean foundInCheck = false;
							Iterator iterator = lookupFieldsRelations.keySet().iterator();
							while(iterator.hasNext())
							{
								String[] lufCheck = (String[])lookupFieldsRelations.get(iterator.next());
								if(lufCheck[1].equalsIgnoreCase(lufName))
								{
									foundInCheck = true;
									break;
								}
							}
							if(foundInCheck)
							{
								rv += fn+" = ["+lufName+"]";
								lookupFieldAdded = true;
								lookupFieldGuessed = true;
								break;
							}
						}
					}	
				}
			}
			// Without a match the condition gets a sample value from getFieldTypeInWhereClause().
			// A key that is not in the table row gets "?", so a key "MANDT" without row metadata
			// becomes "MANDT = ?".
			if(!lookupFieldAdded)
			{
				if(field!=null)
				{
					rv += fn+" = "+getFieldTypeInWhereClause(field);
				}
				else
					rv += fn+" = ?";
			}
		}
		// Shown once for the whole run, and only when at least one condition was filled from a
		// previous step field.
		if(lookupFieldGuessed)
		{
			MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
			mb.setMessage("Please check if the suggested relations between key fields and join/lookup fields are correct.");
			mb.setText("INFORMATION");
			mb.open();
		}
		
		return rv;
	}

	private String getFieldTypeInWhereClause(Value field)
	{
		// Builds a sample literal from the field's metadata. Non-string fields get "0". A string
		// of length 4 gives "'1234'". Length 10 gives "'1234567890'", because c = 10 adds 10 - 10
		// = 0. Length 12 gives "'X12'".
		String sv = "0";
		try {
			int len = field.getLength();
			if(field.isString())
			{
				if(len<=10)
				{
					sv = "'";
					for(int c=1; c<=len; c++)
					{
						sv += c<10?c:(c-10); 									
					}
					sv += "'";						
				}
				else
				{
					sv = "'X"+len+"'";
				}
			}
		} catch (Exception e) {
			// On an error the dialog opens on the parent shell and the value built so far is
			// returned, "0" if nothing was set.
			new be.ibridge.kettle.core.dialog.ErrorDialog(getParent(), "ProSAPCONN - VENDOR SAP Connector - www.vendor.example", e.getMessage(), e);			
		}
		return sv;
	}
	
	private String[] selectFieldsAddDesciption(String[] fields, Row row, boolean whereClause)
	{
		// Returns null when fields is null, which is how the where-clause and key modes receive
		// their preselection.
		String[] rv = null;
		
		try
		{
			if(whereClause)
			{
				if(fields!=null)
				{
					ArrayList al = new ArrayList();
					for(int i=0; i<fields.length; i++)
					{
						// In where-clause mode, entries named "MANDT" (any case) are dropped from
						// the list that is offered. The result is a new array, not the caller's.
						if(!fields[i].equalsIgnoreCase("MANDT")) al.add(fields[i]);
					}
					rv = new String[al.size()];
					for(int i=0; i<al.size(); i++) rv[i] = (String)al.get(i);
				}
			}
			else
			{
				// Outside where-clause mode the caller's array itself is changed in place.
				rv = fields;
			}

			if(rv!=null)
			{
				// For each table field, only the first list entry with the same trimmed name is
				// rewritten. A rewritten entry no longer matches any later name because of its
				// suffix.
				for(int i=0; i<row.size(); i++)
				{
					Value field = null;
					for(int j=0; j<rv.length; j++)
					{
						field = row.getValue(i);
						if(rv[j].trim().compareToIgnoreCase(field.getName().trim())==0) 
						{
							if(whereClause)
							{
								// In where-clause mode "BUKRS" with a string of length 4 becomes
								// "BUKRS = '1234'" before the origin is added, giving "BUKRS =
								// '1234' - " plus the field's origin.
								rv[j] = rv[j].trim()+" = "+getFieldTypeInWhereClause(field);
							}
							// The " - " separator is what selectFieldsNoKeyFields() splits on in
							// where-clause mode, and what it cuts at the first space otherwise.
							rv[j] = rv[j].trim()+" - "+field.getOrigin();
							break;
						}
					}
				}				
			}
		}
		catch(RuntimeException e)
		{
			// Only runtime exceptions are caught here. rv is then returned as far as it was built,
			// possibly already partly rewritten.
			new be.ibridge.kettle.core.dialog.ErrorDialog(getParent(), "ProSAPCONN - VENDOR SAP Connector - www.vendor.example", e.getMessage(), e);			
		}
		return rv;
	}

	private String selectTable(String inTable)
	{
		// An empty rv, like a null or blank result from the search dialog or a caught error, makes
		// the method return the table name that was passed in.
		String rv = "";
		
		Shell parent = getParent();
		int style = getStyle();		
		
		try{
			input.setDatabasesList(transMeta.getDatabases());
			
			if (wConnection.getText().length()>0)
			{
				input.setSelectedConnectionInDialog(wConnection.getText());
				// The search dialog opens on the parent shell with the parent's style, not on this
				// dialog's shell.
				SapconnTableSearchDialog tsd = new SapconnTableSearchDialog(parent, style, input, props);
				rv = tsd.open();
			}
			else
			{
				throw new RuntimeException("PSC0016 - Please select a valid SAP connection.");
			}
		}
		catch(Exception e)
		{
			new be.ibridge.kettle.core.dialog.ErrorDialog(shell, "ProSAPCONN - VENDOR SAP Connector - www.vendor.example", e.getMessage(), e);			
		}

		if (rv == null || rv.trim().length()==0) rv = inTable;
		
		return rv;
	}
}
