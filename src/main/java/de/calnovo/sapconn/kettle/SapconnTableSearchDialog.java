/*
 * Provides a dialog where the user searches SAP tables by name, description text, fields, keys or
 * foreign keys, picks one from a result list and gets its name back. open builds the form and runs
 * its own event loop until the shell is disposed, then returns selectedTable. Each "Search now"
 * button calls a select method that queries SapconnMeta with the input text, the limit and, for
 * the name and description searches, the language. It then hands the resulting TreeMap to one of
 * two show methods, which build rows for a SelectRowDialog and copy the chosen table name into the
 * Selected table box. OK copies that box into selectedTable before disposing, while Cancel and
 * closing the window dispose without touching it.
 */
package de.calnovo.sapconn.kettle;

import be.ibridge.kettle.core.Const;
import be.ibridge.kettle.core.LogWriter;
import be.ibridge.kettle.core.Props;
import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.WindowProperty;
import be.ibridge.kettle.core.dialog.ErrorDialog;
import be.ibridge.kettle.core.dialog.SelectRowDialog;
import be.ibridge.kettle.core.value.Value;
import be.ibridge.kettle.trans.step.BaseStepDialog;

import de.calnovo.sapconn.Sapconn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SapconnTableSearchDialog extends Dialog
{
	private LogWriter log;
	/**
	 * Result of open; only ok assigns it, so after Cancel or closing the window a freshly built
	 * dialog returns null.
	 */
	private String selectedTable;
	private Label wlTablename;
	private Text wTablename;
	private Button wbTablename;
	private FormData fdlTablename, fdTablename, fdbTablename;
	private Label wlDescription;
	private Text wDescription;
	private Button wbDescription;
	private FormData fdlDescription, fdDescription, fdbDescription;
	private Label wlFields;
	private Text wFields;
	private Button wbFields;
	private FormData fdlFields, fdFields, fdbFields;
	private Label wlKeys;
	private Text wKeys;
	private Button wbKeys;
	private FormData fdlKeys, fdKeys, fdbKeys;
	private Label wlForeignKeys;
	private Text wForeignKeys;
	private Button wbForeignKeys;
	private FormData fdlForeignKeys, fdForeignKeys, fdbForeignKeys;
	private Label wlSearchOptions;
	private FormData fdlSearchOptions;
	private Label wlLanguage;
	private Text wLanguage;
	private FormData fdlLanguage, fdLanguage;
	private Label wlLimit;
	private Text wLimit;
	private FormData fdlLimit, fdLimit;
	private Label wlResult;
	private FormData fdlResult;
	private Label wlSelectedTable;
	private Text wSelectedTable;
	private FormData fdlSelectedTable, fdSelectedTable;
	private Button wOK, wCancel;
	private FormData fdOK, fdCancel;
	private Listener lsOK, lsCancel;
	private Shell shell;
	private Shell parent;
	private Props props;
	private SapconnMeta meta;
	/**
	 * Created in open, shared by every search method to show progress, and freed by the shell's
	 * dispose listener.
	 */
	private Cursor cursorWait, cursorNormal;
	
	/**
	 * Only stores the collaborators; no widgets exist until open is called.
	 */
	public SapconnTableSearchDialog(Shell par, int style, SapconnMeta meta, Props pr)
	{
		super(par, style);
		parent=par;
		this.meta=meta;
		props=pr;
	}
	
	/**
	 * Builds all widgets, blocks in a local event loop until ok or cancel disposes the shell, and
	 * returns the table name taken from the Selected table box, or selectedTable unchanged when
	 * cancelled.
	 */
	public String open()
	{
			
		// Both cursors are allocated on each call of open and released when that call's shell is
		// disposed, so every open pairs with exactly one disposal.
		final Display display=parent.getDisplay();
		this.cursorWait = new Cursor(display, SWT.CURSOR_WAIT);
	    this.cursorNormal = new Cursor(display, SWT.CURSOR_ARROW);
		
	    shell=new Shell(parent, SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.BORDER);
		props.setLook(shell);
		
		FormLayout formLayout = new FormLayout ();
		formLayout.marginWidth  = 5;
		formLayout.marginHeight = 5;
		shell.setLayout(formLayout);
		shell.setText("Search SAP tables");
		
		// middle is the percentage column that splits the form: every label ends margin pixels
		// left of it and every input starts at it.
		int middle=props.getMiddlePct();
		int length=350;
		int margin=8;
		
		// the table name fields
		
		wlTablename=new Label(shell, SWT.RIGHT);
		wlTablename.setText("Table name (starts with) ");
	 	props.setLook(wlTablename);
	 	fdlTablename=new FormData();
	 	fdlTablename.left=new FormAttachment(0, 0);
	 	fdlTablename.right=new FormAttachment(middle, -margin);
	 	fdlTablename.top=new FormAttachment(0, margin);
	 	wlTablename.setLayoutData(fdlTablename);
	 	
	 	wbTablename=new Button(shell, SWT.PUSH);
	 	wbTablename.setText("Search now");
	 	props.setLook(wbTablename);
	 	fdbTablename=new FormData();
	 	fdbTablename.right=new FormAttachment(100, -margin);
	 	fdbTablename.top=new FormAttachment(0, margin);
	 	wbTablename.setLayoutData(fdbTablename);
	 	
	 	wTablename=new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
	 	props.setLook(wTablename);
	 	fdTablename=new FormData();
	 	fdTablename.left=new FormAttachment(middle, 0);
	 	// Attaching the text's right edge to its button lets the field stretch between the middle
	 	// column and the "Search now" button when the dialog is resized.
	 	fdTablename.right=new FormAttachment(wbTablename, -margin);
	 	fdTablename.top=new FormAttachment(0, margin);
	 	wTablename.setLayoutData(fdTablename);
	 	wbTablename.addSelectionListener(new SelectionAdapter()
	 	{
	 		public void widgetSelected(SelectionEvent e)
	 		{
				selectTableByTableName();
	 		}
	 	});
	 	
	 	//	the table description fields
	 	
	 	wlDescription=new Label(shell, SWT.RIGHT);
		wlDescription.setText("Table description (includes) ");
	 	props.setLook(wlDescription);
	 	fdlDescription=new FormData();
	 	fdlDescription.left=new FormAttachment(0, 0);
	 	fdlDescription.right=new FormAttachment(middle, -margin);
	 	// Each row's top is attached to the text field of the row above, so rows stack; inserting
	 	// a row means repointing the top attachments of the row below it.
	 	fdlDescription.top=new FormAttachment(wTablename, margin);
	 	wlDescription.setLayoutData(fdlDescription);
	 	
	 	wbDescription=new Button(shell, SWT.PUSH);
	 	wbDescription.setText("Search now");
	 	props.setLook(wbDescription);
	 	fdbDescription=new FormData();
	 	fdbDescription.right=new FormAttachment(100, -margin);
	 	fdbDescription.top=new FormAttachment(wTablename, margin);
	 	wbDescription.setLayoutData(fdbDescription);
	 	
	 	wDescription=new Text(shell, SWT.SINGLE | SWT.BORDER);
	 	props.setLook(wDescription);
	 	fdDescription=new FormData();
	 	fdDescription.left=new FormAttachment(middle, 0);
	 	fdDescription.right=new FormAttachment(wbDescription, -margin);
	 	fdDescription.top=new FormAttachment(wTablename, margin);
	 	wDescription.setLayoutData(fdDescription);
	 	wbDescription.addSelectionListener(new SelectionAdapter()
	 	{
	 		public void widgetSelected(SelectionEvent e)
	 		{
				selectTableByDescription();
	 		}
	 	});
	 	
	 	//	the table fields fields
	 	
	 	wlFields=new Label(shell, SWT.RIGHT);
		wlFields.setText("FIELDS are included ");
	 	props.setLook(wlFields);
	 	fdlFields=new FormData();
	 	fdlFields.left=new FormAttachment(0, 0);
	 	fdlFields.right=new FormAttachment(middle, -margin);
	 	fdlFields.top=new FormAttachment(wDescription, margin);
	 	wlFields.setLayoutData(fdlFields);
	 	
	 	wbFields=new Button(shell, SWT.PUSH);
	 	wbFields.setText("Search now");
	 	props.setLook(wbFields);
	 	fdbFields=new FormData();
	 	fdbFields.right=new FormAttachment(100, -margin);
	 	fdbFields.top=new FormAttachment(wDescription, margin);
	 	wbFields.setLayoutData(fdbFields);
	 	
	 	wFields=new Text(shell, SWT.SINGLE | SWT.BORDER);
	 	props.setLook(wFields);
	 	fdFields=new FormData();
	 	fdFields.left=new FormAttachment(middle, 0);
	 	fdFields.right=new FormAttachment(wbFields, -margin);
	 	fdFields.top=new FormAttachment(wDescription, margin);
	 	wFields.setLayoutData(fdFields);
	 	wbFields.addSelectionListener(new SelectionAdapter()
	 	{
	 		public void widgetSelected(SelectionEvent e)
	 		{
				selectTableByFields();
	 		}
	 	});
	 	
	 	// the table keys fields
	 	
	 	wlKeys=new Label(shell, SWT.RIGHT);
		wlKeys.setText("KEYS are included ");
	 	props.setLook(wlKeys);
	 	fdlKeys=new FormData();
	 	fdlKeys.left=new FormAttachment(0, 0);
	 	fdlKeys.right=new FormAttachment(middle, -margin);
	 	fdlKeys.top=new FormAttachment(wFields, margin);
	 	wlKeys.setLayoutData(fdlKeys);
	 	
	 	wbKeys=new Button(shell, SWT.PUSH);
	 	wbKeys.setText("Search now");
	 	props.setLook(wbKeys);
	 	fdbKeys=new FormData();
	 	fdbKeys.right=new FormAttachment(100, -margin);
	 	fdbKeys.top=new FormAttachment(wFields, margin);
	 	wbKeys.setLayoutData(fdbKeys);
	 	
	 	wKeys=new Text(shell, SWT.SINGLE | SWT.BORDER);
	 	props.setLook(wKeys);
	 	fdKeys=new FormData();
	 	fdKeys.left=new FormAttachment(middle, 0);
	 	fdKeys.right=new FormAttachment(wbKeys, -margin);
	 	fdKeys.top=new FormAttachment(wFields, margin);
	 	wKeys.setLayoutData(fdKeys);
	 	wbKeys.addSelectionListener(new SelectionAdapter()
	 	{
	 		public void widgetSelected(SelectionEvent e)
	 		{
				selectTableByKeys();
	 		}
	 	});
	 	
		// the table foreign keys fields
	 	
	 	wlForeignKeys=new Label(shell, SWT.RIGHT);
		wlForeignKeys.setText("FOREIGN KEYS are included ");
	 	props.setLook(wlForeignKeys);
	 	fdlForeignKeys=new FormData();
	 	fdlForeignKeys.left=new FormAttachment(0, 0);
	 	fdlForeignKeys.right=new FormAttachment(middle, -margin);
	 	fdlForeignKeys.top=new FormAttachment(wKeys, margin);
	 	wlForeignKeys.setLayoutData(fdlForeignKeys);
	 	
	 	wbForeignKeys=new Button(shell, SWT.PUSH);
	 	wbForeignKeys.setText("Search now");
	 	props.setLook(wbForeignKeys);
	 	fdbForeignKeys=new FormData();
	 	fdbForeignKeys.right=new FormAttachment(100, -margin);
	 	fdbForeignKeys.top=new FormAttachment(wKeys, margin);
	 	wbForeignKeys.setLayoutData(fdbForeignKeys);
	 	
	 	wForeignKeys=new Text(shell, SWT.SINGLE | SWT.BORDER);
	 	props.setLook(wForeignKeys);
	 	fdForeignKeys=new FormData();
	 	fdForeignKeys.left=new FormAttachment(middle, 0);
	 	fdForeignKeys.right=new FormAttachment(wbForeignKeys, -margin);
	 	fdForeignKeys.top=new FormAttachment(wKeys, margin);
	 	wForeignKeys.setLayoutData(fdForeignKeys);
	 	wbForeignKeys.addSelectionListener(new SelectionAdapter()
	 	{
	 		public void widgetSelected(SelectionEvent e)
	 		{
				selectTableByForeignKeys();
	 		}
	 	});
	 	
	 // search options
		
	 	wlSearchOptions=new Label(shell, SWT.RIGHT);
		wlSearchOptions.setText("--- Search options --- ");
	 	props.setLook(wlSearchOptions);
	 	fdlSearchOptions=new FormData();
	 	fdlSearchOptions.left=new FormAttachment(0, 0);
	 	fdlSearchOptions.right=new FormAttachment(middle, -margin);
	 	// The options section starts below the foreign key row; the language and limit rows hang
	 	// from this heading label rather than from a text field.
	 	fdlSearchOptions.top=new FormAttachment(wForeignKeys, margin);
	 	wlSearchOptions.setLayoutData(fdlSearchOptions);
	 	
	 	// the table search language fields
	 	
	 	wlLanguage=new Label(shell, SWT.RIGHT);
		wlLanguage.setText("Language of table description ");
	 	props.setLook(wlLanguage);
	 	fdlLanguage=new FormData();
	 	fdlLanguage.left=new FormAttachment(0, 0);
	 	fdlLanguage.right=new FormAttachment(middle, -margin);
	 	fdlLanguage.top=new FormAttachment(wlSearchOptions, margin);
	 	wlLanguage.setLayoutData(fdlLanguage);
	 	
	 	wLanguage=new Text(shell, SWT.SINGLE | SWT.BORDER);
	 	props.setLook(wLanguage);
	 	// The language code is passed only to the table name and description searches; the field,
	 	// key and foreign key searches ignore it.
	 	wLanguage.setText("E");
	 	fdLanguage=new FormData();
	 	fdLanguage.left=new FormAttachment(middle, 0);
	 	fdLanguage.top=new FormAttachment(wlSearchOptions, margin);
	 	fdLanguage.right=new FormAttachment(100, 0);
	 	wLanguage.setLayoutData(fdLanguage);
	 	
	 	// the table search limit fields
	 	
	 	wlLimit=new Label(shell, SWT.RIGHT);
		wlLimit.setText("Maximum number of tables to search ");
	 	props.setLook(wlLimit);
	 	fdlLimit=new FormData();
	 	fdlLimit.left=new FormAttachment(0, 0);
	 	fdlLimit.right=new FormAttachment(middle, -margin);
	 	fdlLimit.top=new FormAttachment(wLanguage, margin);
	 	wlLimit.setLayoutData(fdlLimit);
	 	
	 	wLimit=new Text(shell, SWT.SINGLE | SWT.BORDER);
	 	props.setLook(wLimit);
	 	// Every search parses this text with Const.toInt and passes 1000 as the default value.
	 	wLimit.setText("1000");
	 	fdLimit=new FormData();
	 	fdLimit.left=new FormAttachment(middle, 0);
	 	fdLimit.top=new FormAttachment(wLanguage, margin);
	 	fdLimit.right=new FormAttachment(100, 0);
	 	wLimit.setLayoutData(fdLimit);
	 	
	 	// result
	 	
	 	wlResult=new Label(shell, SWT.RIGHT);
		wlResult.setText("--- Result --- ");
	 	props.setLook(wlResult);
	 	fdlResult=new FormData();
	 	fdlResult.left=new FormAttachment(0, 0);
	 	fdlResult.right=new FormAttachment(middle, -margin);
	 	fdlResult.top=new FormAttachment(wLimit, margin);
	 	wlResult.setLayoutData(fdlResult);
	 	
	 	// the selected table fields
	 	
	 	wlSelectedTable=new Label(shell, SWT.RIGHT);
		wlSelectedTable.setText("Selected table ");
	 	props.setLook(wlSelectedTable);
	 	fdlSelectedTable=new FormData();
	 	fdlSelectedTable.left=new FormAttachment(0, 0);
	 	fdlSelectedTable.right=new FormAttachment(middle, -margin);
	 	fdlSelectedTable.top=new FormAttachment(wlResult, margin);
	 	wlSelectedTable.setLayoutData(fdlSelectedTable);
	 	
	 	// This editable box is what ok reads, so the user can also type a table name directly
	 	// instead of searching; search selections overwrite it.
	 	wSelectedTable=new Text(shell, SWT.SINGLE | SWT.BORDER);
	 	props.setLook(wSelectedTable);
	 	wSelectedTable.setText("");
	 	fdSelectedTable=new FormData();
	 	fdSelectedTable.left=new FormAttachment(middle, 0);
	 	fdSelectedTable.top=new FormAttachment(wlResult, margin);
	 	fdSelectedTable.right=new FormAttachment(100, 0);
	 	wSelectedTable.setLayoutData(fdSelectedTable);
		
		// buttons go at the bottom of the dialog
		
		wOK=new Button(shell, SWT.PUSH);
	    wOK.setText(" &OK ");
	    wCancel=new Button(shell, SWT.PUSH);
	    wCancel.setText(" &Cancel ");
		// Places OK and Cancel below the Selected table row, margin pixels apart.
		BaseStepDialog.positionBottomButtons(shell, new Button[] { wOK, wCancel }, margin, wSelectedTable );
		
		
		// Add listeners
		lsCancel   = new Listener() { public void handleEvent(Event e) { cancel(); } };
		lsOK       = new Listener() { public void handleEvent(Event e) { ok();     } };
		
		wCancel.addListener(SWT.Selection, lsCancel);
		wOK.addListener    (SWT.Selection, lsOK    );
		
		// widgetDefaultSelected fires when Enter is pressed in a single-line text, so Enter in any
		// box, even a search box, acts as OK rather than starting a search.
		SelectionAdapter lsDef = new SelectionAdapter() { public void widgetDefaultSelected(SelectionEvent e) { ok(); } };
		
		wTablename.addSelectionListener(lsDef);
		wDescription.addSelectionListener(lsDef);
		wFields.addSelectionListener(lsDef);
		wKeys.addSelectionListener(lsDef);
		wForeignKeys.addSelectionListener(lsDef);
		wLanguage.addSelectionListener(lsDef);
		wLimit.addSelectionListener(lsDef);
		wSelectedTable.addSelectionListener(lsDef);
		
		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(	new ShellAdapter() { public void shellClosed(ShellEvent e) { cancel(); } } );
		
		// Detect when the shell is disposed
		shell.addDisposeListener(
			new DisposeListener() 
			{
				// Runs however the shell is disposed, so the cursors are released on OK, Cancel
				// and window close alike.
				public void widgetDisposed(DisposeEvent event) 
				{
					cursorWait.dispose();
					cursorNormal.dispose();
				}
			}
		);
		    
		// Set/Restore the dialog size based on last position on screen...
		
		WindowProperty winprop=props.getScreen(shell.getText());
		if (winprop!=null) winprop.setShell(shell);
		else shell.pack();
				
		// Populate the dialog...
		getData();
		
		// Open dialog and enter event loop
		shell.open();
		// Keeps open blocked until ok or cancel disposes the shell; only then is selectedTable
		// returned.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
				
		return selectedTable;
	}

	/**
	 * Saves the window geometry under the shell title before disposing, because WindowProperty
	 * reads it from the live shell; the next open restores it.
	 */
	public void dispose()
	{
		props.setScreen(new WindowProperty(shell));
		shell.dispose();
	}
	
	/**
	 * Called by open before the shell is shown; with an empty body, no input is pre-filled from
	 * meta.
	 */
	public void getData()
	{
	}
	
	/**
	 * Leaves selectedTable as it was and disposes; any exception during disposal is reported in an
	 * ErrorDialog on the parent shell.
	 */
	private void cancel()
	{
		try
		{
			log=null;
			dispose();	
		}
		catch(Exception e)
		{
			new ErrorDialog(parent, "SAP Table Search - www.vendor.example", e.getMessage(), e);
		}
	}
	
	/**
	 * The text is read before dispose, since the widget can no longer be queried once the shell is
	 * disposed; an empty box yields an empty string.
	 */
	private void ok()
	{
		try
		{
			selectedTable=wSelectedTable.getText();
			dispose();	
		}
		catch(Exception e)
		{
			new ErrorDialog(parent, "SAP Table Search - www.vendor.example", e.getMessage(), e);
		}
	}
	
	/**
	 * Passes the table name text, language and limit to meta.findTablesByTableName. If the query
	 * throws, tm stays null, so the user sees the error dialog followed by the "No tables match"
	 * message.
	 */
	private void selectTableByTableName()
	{
		Sapconn.showDebug("method selectTableByTableName is called.");
		TreeMap tm=null;
		try
		{
			shell.setCursor(cursorWait);
			
			tm=meta.findTablesByTableName(
				wTablename.getText(),
				wLanguage.getText(),
				Const.toInt(wLimit.getText(), 1000)
			);
		}
		catch(Exception e)
		{
			new ErrorDialog(parent, "SAP Table Search - www.vendor.example", e.getMessage(), e);
		}
		finally
		{
			// Restored in finally so a failed query never leaves the wait cursor showing.
			shell.setCursor(cursorNormal);
		}
		showTableSelectionWithDescription(tm);
	}
	
	/**
	 * Same flow as the table name search but queries meta.findTablesByDescription with the
	 * description text.
	 */
	private void selectTableByDescription()
	{ 		
		Sapconn.showDebug("method selectTableByDescription is called.");
		TreeMap tm=null;
		try
		{
			shell.setCursor(cursorWait);
			
			tm=meta.findTablesByDescription(
				wDescription.getText(),
				wLanguage.getText(),
				Const.toInt(wLimit.getText(), 1000)
			);
		}
		catch(Exception e)
		{
			new ErrorDialog(parent, "SAP Table Search - www.vendor.example", e.getMessage(), e);
		}
		finally
		{
			shell.setCursor(cursorNormal);
		}
		showTableSelectionWithDescription(tm);
	}
	
	/**
	 * Expects each map value to be a String[] holding the table name at index 0 and its
	 * description at index 1. Rows appear in the TreeMap's key order. For example, a value
	 * {"ZTAB", "My table"} becomes a row with Table=ZTAB and Description=My table, and choosing it
	 * puts ZTAB into Selected table.
	 */
	private void showTableSelectionWithDescription(TreeMap tm)
	{ 		
		Sapconn.showDebug("method showTableSelectionWithDescription is called.");
		
		try
		{
			shell.setCursor(cursorWait);
			
			// A null map from a failed query and an empty result are handled alike: an information
			// box appears and Selected table keeps its value.
			if (tm == null || tm.size() == 0)
			{
				MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION );
				mb.setMessage("No tables match your search criteria.");
				mb.setText("INFORMATION");
				mb.open(); 
			}
			else
			{
				ArrayList rows = new ArrayList();			    
				Iterator i = tm.keySet().iterator();
				
				while (i.hasNext())
				{							
					String[] data = (String[])tm.get(i.next());			
				    Row r = new Row();
				    r.addValue(new Value("Table",data[0]));
				    r.addValue(new Value("Description",data[1]));
				    
				    rows.add(r);		     
				}
				 
				SelectRowDialog rd = new SelectRowDialog(shell, 0, rows);
				rd.setTitle("Please select a table");
				// open returns null when the user cancels the list, in which case the Selected
				// table box is left unchanged.
				Row selected = rd.open();
				
				if (selected != null) 
				{
					// Reads the value back by the same column name used when building the row;
					// renaming one without the other would always yield the empty default.
					wSelectedTable.setText(selected.getString("Table",""));
				}
			}
		}
		catch(Exception e)
		{
			new ErrorDialog(parent, "SAP Table Search - www.vendor.example", e.getMessage(), e);
		}
		finally
		{
			shell.setCursor(cursorNormal);
		}
	}
	
	/**
	 * Passes only the field text and the limit to meta.findTablesByFields; no language is sent,
	 * because the results carry no description.
	 */
	private void selectTableByFields()
	{ 		
		Sapconn.showDebug("method selectTableByFields is called.");
		
		TreeMap tm=null;
		try
		{
			shell.setCursor(cursorWait);
			
		    tm=meta.findTablesByFields(
				wFields.getText(),
				Const.toInt(wLimit.getText(), 1000)
			);
		}
		catch(Exception e)
		{
			new ErrorDialog(parent, "SAP Table Search - www.vendor.example", e.getMessage(), e);
		}
		finally
		{
			shell.setCursor(cursorNormal);
		}
		// The three strings become the column headers of the result list; the first is also the
		// column from which the chosen table name is read.
		showTableSelectionWithFields(tm, "Field is used in table", "Field name", "Field is checked against table");
	}
	
	private void selectTableByKeys()
	{  		
		Sapconn.showDebug("method selectTableByKeys is called.");
		
		TreeMap tm=null;
		try
		{
			shell.setCursor(cursorWait);
			
		    tm=meta.findTablesByKeys(
				wKeys.getText(),
				Const.toInt(wLimit.getText(), 1000)
			);
		}
		catch(Exception e)
		{
			new ErrorDialog(parent, "SAP Table Search - www.vendor.example", e.getMessage(), e);
		}
		finally
		{
			shell.setCursor(cursorNormal);
		}
		// Same flow as the field search, with headers naming key fields.
		showTableSelectionWithFields(tm, "Key is used in table", "Key field name", "Key is checked against table");
	}
	
	private void selectTableByForeignKeys()
	{  		
		Sapconn.showDebug("method selectTableByForeignKeys is called.");
		
		TreeMap tm=null;
		try
		{
			shell.setCursor(cursorWait);			
			
		    tm=meta.findTablesByForeignKeys(
				wForeignKeys.getText(),
				Const.toInt(wLimit.getText(), 1000)
			);
		}
		catch(Exception e)
		{
			new ErrorDialog(parent, "SAP Table Search - www.vendor.example", e.getMessage(), e);
		}
		finally
		{
			shell.setCursor(cursorNormal);
		}
		// Same flow as the field search, with headers naming foreign key fields.
		showTableSelectionWithFields(tm, "Foreign key is used in table", "Foreign key field name", "Foreign key is checked against table");
	}
	
	/**
	 * Expects each map value to be a String[] of at least three entries: table, field and check
	 * table, in that order. For example, {"ZTAB", "ZFIELD", "ZCHECK"} shows as one row and
	 * choosing it writes ZTAB into Selected table. The column names are passed in so one method
	 * serves the field, key and foreign key searches.
	 */
	private void showTableSelectionWithFields(TreeMap tm, String colHeaderTable, String colHeaderField, String colHeaderCheckTable)
	{ 		
		Sapconn.showDebug("method showTableSelectionWithFields is called.");
		
		try
		{
			shell.setCursor(cursorWait);
			
			// As in the description list, a null or empty map shows the information box and opens
			// no selection list.
			if (tm == null || tm.size() == 0)
			{
				MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION );
				mb.setMessage("No tables match your search criteria.");
				mb.setText("INFORMATION");
				mb.open(); 
			}
			else
			{
				ArrayList rows = new ArrayList();			    
				Iterator i = tm.keySet().iterator();
				
				while (i.hasNext())
				{							
					String[] data = (String[])tm.get(i.next());			
				    Row r = new Row();
				    r.addValue(new Value(colHeaderTable,data[0]));
				    r.addValue(new Value(colHeaderField,data[1]));
				    r.addValue(new Value(colHeaderCheckTable,data[2]));
				    
				    rows.add(r);		     
				}
				 
				SelectRowDialog rd = new SelectRowDialog(shell, 0, rows);
				rd.setTitle("Please select a table");
				Row selected = rd.open();
				
				if (selected != null) 
				{
					// The table column's header string is the lookup key, so it must be the same
					// colHeaderTable used when the row was built.
					wSelectedTable.setText(selected.getString(colHeaderTable,""));
				}
			}
		}
		catch(Exception e)
		{
			new ErrorDialog(parent, "SAP Table Search - www.vendor.example", e.getMessage(), e);
		}
		finally
		{
			shell.setCursor(cursorNormal);
		}
	}

	 
}
