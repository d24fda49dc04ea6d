/*
 * Builds and runs the settings dialog for the SAP BAPI step, then writes the user's choices back
 * to its SapBAPIMeta. open checks the license state first, then lays out three rows: step name, a
 * read-only combo of the transformation's SAP R/3 connections, and a BAPI name field with a search
 * button. After that it fills the fields through getData and blocks in the SWT event loop until ok
 * or cancel disposes the shell. The search sets a temporary dialog connection on the meta so that
 * the meta's lookup uses the combo's current choice, and both ok and cancel clear it again. open
 * returns stepname, and it is null when the user cancels or an outdated license stops the dialog.
 */
package de.calnovo.sapconn.kettle;

import be.ibridge.kettle.core.Const;
import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.database.DatabaseMeta;
import be.ibridge.kettle.core.dialog.ErrorDialog;
import be.ibridge.kettle.core.dialog.SelectRowDialog;
import be.ibridge.kettle.core.value.Value;
import be.ibridge.kettle.trans.TransMeta;
import be.ibridge.kettle.trans.step.BaseStepDialog;
import be.ibridge.kettle.trans.step.BaseStepMeta;
import be.ibridge.kettle.trans.step.StepDialogInterface;

import de.calnovo.sapconn.Sapconn;

import java.util.ArrayList;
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

public class SapBAPIDialog extends BaseStepDialog implements StepDialogInterface {
	/**
	 * The same object the base class holds as BaseStepMeta; every read and write of step settings
	 * goes through it.
	 */
	private SapBAPIMeta input;
	private Value value;

	private Label        wlConnection;
	private CCombo       wConnection;
	private FormData     fdlConnection, fdConnection;

	private Label        wlBAPIFunctionName;
	private Text         wBAPIFunctionName;
    private Button       wbBAPIFunctionName; 
	private FormData     fdlBAPIFunctionName, fdbBAPIFunctionName, fdBAPIFunctionName;

    private Label        wlDemo;
	private FormData     fdlDemo;
	
    /**
     * Created in open and freed by the shell's dispose listener; the wait cursor is shown only
     * while a BAPI search runs.
     */
    private Cursor cursorWait;
    private Cursor cursorNormal;
    private Button wEnterLicense;
    private Listener lsenterLicense;
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param in
	 * @param transMeta
	 * @param sname
	 */	
	public SapBAPIDialog(Shell parent, Object in, TransMeta transMeta, String sname)
	{
		super(parent, (BaseStepMeta)in, transMeta, sname);
		// Throws ClassCastException if the meta passed in is not a SapBAPIMeta.
		input=(SapBAPIMeta)in;
	}
	
	public String open() {   
		Shell parent = getParent();
		
        // Called before the static license queries, and its return value is discarded.
        Sapconn.getInstance();
        if(!Sapconn.isLicensed()){
        	// State 3 shows an error and returns null before any shell is built, so the caller
        	// gets no step name.
        	if(Sapconn.getLicensedAsDemo() == 3){
        		MessageBox mb = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
        		mb.setMessage("PSC0038 - You have an outdated version of ProSAPCONN. Please contact support@sapconn-vendor.example");
        		mb.setText("ERROR");
        		mb.open();
        		return null;
        	}
        	else if(Sapconn.getLicensedAsDemo() == 2){
        		MessageBox mb = new MessageBox(parent, SWT.OK | SWT.ICON_ERROR);
        		mb.setMessage("PSC0037 - Demo: Your demo license is no longer valid. Please contact support@sapconn-vendor.example");
        		mb.setText("ERROR");
        		mb.open();
        	}        	
        }
		
		Display display = parent.getDisplay();
        cursorWait = new Cursor(display, SWT.CURSOR_WAIT);
        cursorNormal = new Cursor(display, SWT.CURSOR_ARROW);
        
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);
        
		// Edits to the step name and BAPI field mark the meta as changed; the combo gets no modify
		// listener.
		ModifyListener lsMod = new ModifyListener() 
		{
			public void modifyText(ModifyEvent e) 
			{
				input.setChanged();
			}
		};
		// Captured before getData fills the fields, which fires lsMod, so the flag can be put back
		// afterwards and on cancel.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout ();
		formLayout.marginWidth  = 5;
		formLayout.marginHeight = 5;

		shell.setLayout(formLayout);
		shell.setText("ProSAPCONN - EXAMPLECORP SAP Connector - www.sapconn-vendor.example");

		// middle is the percentage where labels end and inputs start; margin is the pixel gap used
		// between rows and edges.
		int middle = props.getMiddlePct();
		int length = 350;
		int margin = 4;
		int width =  400;		

		// Stepname line		
		wlStepname=new Label(shell, SWT.RIGHT);
		wlStepname.setText("Step name ");
        props.setLook(wlStepname);
		fdlStepname=new FormData();
		fdlStepname.left = new FormAttachment(0, 0);
		fdlStepname.right= new FormAttachment(middle, -margin);
		fdlStepname.top  = new FormAttachment(0, margin);
		wlStepname.setLayoutData(fdlStepname);
		wStepname=new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wStepname.setText(stepname);
        props.setLook(wStepname);
		wStepname.addModifyListener(lsMod);
		fdStepname=new FormData();
		fdStepname.left = new FormAttachment(middle, 0);
		fdStepname.top  = new FormAttachment(0, margin);
		fdStepname.right= new FormAttachment(100, -margin);
		wStepname.setLayoutData(fdStepname);
		// Connection line
		wlConnection=new Label(shell, SWT.RIGHT);
		wlConnection.setText("SAP Connection ");
        props.setLook(wlConnection);
		fdlConnection=new FormData();
		fdlConnection.left = new FormAttachment(0, 0);
		fdlConnection.right= new FormAttachment(middle, -margin);
		// Each row attaches its top to the widget above it, so the rows stack in creation order.
		fdlConnection.top  = new FormAttachment(wStepname, margin);
		wlConnection.setLayoutData(fdlConnection);
		wConnection=new CCombo(shell, SWT.BORDER | SWT.READ_ONLY);
	    props.setLook(wConnection);
			// Only connections that selectSAPR3Databases returns are offered; because the combo is
			// read-only, the user can pick only these names.
			ArrayList sap = Const.selectSAPR3Databases(transMeta.getDatabases());
			for (int i=0;i<sap.size();i++) {
				DatabaseMeta sapr3=(DatabaseMeta)sap.get(i);
				wConnection.add(sapr3.getName());
			}	   
		fdConnection = new FormData();
		fdConnection.left = new FormAttachment(middle, 0);
		fdConnection.top = new FormAttachment(wStepname, margin);
		fdConnection.right= new FormAttachment(100, -margin);
		wConnection.setLayoutData(fdConnection );
		
	    //BAPI Function Name
        wlBAPIFunctionName=new Label(shell, SWT.RIGHT);
        wlBAPIFunctionName.setText("BAPI Function ");
        props.setLook(wlBAPIFunctionName);
        fdlBAPIFunctionName = new FormData();
        fdlBAPIFunctionName.left = new FormAttachment(0, 0);
        fdlBAPIFunctionName.right = new FormAttachment(middle, -margin);
        fdlBAPIFunctionName.top = new FormAttachment(wConnection, margin);
        wlBAPIFunctionName.setLayoutData(fdlBAPIFunctionName);
        
        //BAPI Function Name Button
        wbBAPIFunctionName=new Button(shell, SWT.PUSH);
        wbBAPIFunctionName.setText("Find BAPI...");
        props.setLook(wbBAPIFunctionName);
        fdbBAPIFunctionName = new FormData();
        fdbBAPIFunctionName.right = new FormAttachment(100, -margin);
        fdbBAPIFunctionName.top = new FormAttachment(wConnection, margin);
        wbBAPIFunctionName.setLayoutData(fdbBAPIFunctionName);
        
        //BAPI Funktion Name Field
        wBAPIFunctionName=new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        props.setLook(wBAPIFunctionName);
        wBAPIFunctionName.addModifyListener(lsMod);
        fdBAPIFunctionName = new FormData();
        fdBAPIFunctionName.left = new FormAttachment(middle, 0);
        fdBAPIFunctionName.right = new FormAttachment(wbBAPIFunctionName, -margin);
        fdBAPIFunctionName.top = new FormAttachment(wConnection, margin);
        wBAPIFunctionName.setLayoutData(fdBAPIFunctionName);
        
        // Find BAPI searches the remote-enabled function modules by the name in the field.
        wbBAPIFunctionName.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent arg0)
            {
                selectBAPIByName();
            }
        });
        
		// ok and cancel buttons
		wOK=new Button(shell, SWT.PUSH);
		wOK.setText("  &OK  ");
		wCancel=new Button(shell, SWT.PUSH);
		wCancel.setText("  &Cancel  ");
		wEnterLicense=new Button(shell, SWT.PUSH);
		wEnterLicense.setText(" &License ");
		//Demo Message
		wlDemo =new Label(shell, SWT.LEFT);
		wlDemo.setText(" Not licensed, please visit www.sapconn-vendor.example/prosapconn");
		props.setLook(wlDemo);
        fdlDemo = new FormData();
		// The notice sits to the right of the License button and below the BAPI field.
		fdlDemo.left = new FormAttachment(wEnterLicense, margin*2);
		fdlDemo.right = new FormAttachment(100, -margin);
		fdlDemo.top = new FormAttachment(wBAPIFunctionName, margin*3);
		wlDemo.setLayoutData(fdlDemo);
        
		// When the license state is 0, the License button and the notice are hidden; enterLicense
		// repeats this check after a successful license entry.
		if(Sapconn.getLicensedAsDemo() == 0){
			wEnterLicense.setVisible(false);
			wlDemo.setVisible(false);
		}
		
        // Places OK, Cancel and License in one row below the BAPI field.
        BaseStepDialog.positionBottomButtons(shell, new Button[] { wOK, wCancel, wEnterLicense}, margin, wBAPIFunctionName);
				
		lsCancel   = new Listener() { public void handleEvent(Event e) { cancel(); } };
		lsOK       = new Listener() { public void handleEvent(Event e) { ok();     } };
		lsenterLicense = new Listener() { public void handleEvent(Event e) { enterLicense(); } };
		
		wCancel.addListener(SWT.Selection, lsCancel);
		wOK.addListener    (SWT.Selection, lsOK    );
		wEnterLicense.addListener(SWT.Selection, lsenterLicense);
		
		// Pressing Enter in the step name, connection or BAPI field acts like OK.
		lsDef=new SelectionAdapter() 
		{ 
			public void widgetDefaultSelected(SelectionEvent e) 
			{ 
				ok(); 
			} 
		};
		
		wStepname.addSelectionListener( lsDef );

		wConnection.addSelectionListener(lsDef );

		wBAPIFunctionName.addSelectionListener(lsDef);

		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(new ShellAdapter() { public void shellClosed(ShellEvent e) { cancel(); } } );
		
	    // Frees both cursors however the shell is closed, whether by ok, cancel or the window's
	    // close button.
	    shell.addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent arg0){
            	cursorWait.dispose();
            	cursorNormal.dispose();
            }
        });
	    
		// Set/Restore the dialog size based on last position on screen
		setSize();
		getData();

		// Undoes the changed mark that getData caused when it set the field texts.
		input.setChanged(changed);

		shell.open();
		// Blocks until ok or cancel disposes the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		return stepname;
	}
	
	/**
	 * Copy information from the meta-data input to the dialog fields. 
	 */ 
	public void getData() 
	{
		try{
            // Selects the step name text so typing replaces it.
            wStepname.selectAll();

			// When the meta returns null, the combo stays blank and ok will refuse to close.
			if(input.getSelectedConnectionOrDialogConnection() != null)
				wConnection.setText(input.getSelectedConnectionOrDialogConnection());
			
			if(input.getBapiFunctionName() != null)
				wBAPIFunctionName.setText(input.getBapiFunctionName());
		}
		catch(Exception e){
			// On an exception the fields may be only partly filled, and the dialog stays open.
			new ErrorDialog(shell, "ProSAPCONN - EXAMPLECORP SAP Connector - www.sapconn-vendor.example", e.getMessage(), e);
		}
	}
	
	private void enterLicense()
	{
		try{
			// If the license dialog returns true and the state is now 0, the demo controls are
			// hidden without reopening this dialog.
			SapconnLicenseDialog ld = new SapconnLicenseDialog(shell, getStyle(), input, props);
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
			new ErrorDialog(shell, "ProSAPCONN - EXAMPLECORP SAP Connector - www.sapconn-vendor.example", e.getMessage(), e);
		}
	}
	
	/**
	 * Lists the remote-enabled function modules whose name starts with the field's text (* as
	 * wildcard) as BAPI and Description columns; the picked one goes into the field.
	 */
	private void selectBAPIByName()
	{
		Sapconn.showDebug("method selectBAPIByName is called.");
		try{
			// The meta runs the search, so it first gets the transformation's connections and the
			// combo's current, unsaved choice.
			input.setDatabasesList(transMeta.getDatabases());
			input.setSelectedConnectionInDialog(wConnection.getText());
			// The wait cursor is set before the remote call, and the finally block restores it
			// even when the search throws.
			shell.setCursor(cursorWait);
			// Passes the raw field text, null and 1000 to the meta's search, which returns a map
			// whose values are String arrays.
			TreeMap tm = input.findBAPIsByName(wBAPIFunctionName.getText(), null, 1000);
			if (tm.size() == 0) {
				MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
				mb.setMessage("No BAPIs match your search criteria.");
				mb.setText("INFORMATION");
				mb.open();
			}
			else {
				ArrayList rows = new ArrayList();
				// TreeMap values come out in key order, so rows appear sorted by key; each value
				// holds the name at index 0 and the description at index 1.
				Iterator i = tm.values().iterator();
				while (i.hasNext()) {
					String[] data = (String[]) i.next();
					Row r = new Row();
					r.addValue(new Value("BAPI", data[0]));
					r.addValue(new Value("Description", data[1]));
					rows.add(r);
				}
				// The picker's rows have BAPI and Description columns.
				SelectRowDialog rd = new SelectRowDialog(shell, 0, rows);
				rd.setTitle("Please select a BAPI");
				Row selected = rd.open();
				// A null result means the picker was cancelled, and the field keeps its text; a
				// row with no BAPI value would set the field to an empty string.
				if (selected != null) wBAPIFunctionName.setText(selected.getString("BAPI", ""));
			}
		}
		catch(Exception e){
			new ErrorDialog(shell, "ProSAPCONN - EXAMPLECORP SAP Connector - www.sapconn-vendor.example", e.getMessage(), e);
		}
		finally{
			shell.setCursor(cursorNormal);
		}
	}
	
	private void cancel()
	{
		try{
		// A null step name tells the caller of open that nothing was accepted.
		stepname=null;
        // Removes the temporary connection a search may have set, then puts back the changed flag
        // so that edits discarded here do not mark the step as modified.
        input.setSelectedConnectionInDialog("");
		input.setChanged(changed);
		
		dispose();
		}
		catch(Exception e){
			new ErrorDialog(shell, "ProSAPCONN - EXAMPLECORP SAP Connector - www.sapconn-vendor.example", e.getMessage(), e);
		}
	}
	
	private void ok()
	{
		try{
			// Whitespace-only input counts as empty; the error box returns without disposing the
			// shell, so the user can correct the field.
			if(wConnection.getText().trim().length() == 0){
    	    	MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
    	    	mb.setMessage("Please select a valid SAP connection.");
    	    	mb.setText("ERROR");
    	    	mb.open();
		    	return;
    	    }
    
    	    if(wBAPIFunctionName.getText().trim().length() == 0){
    	    	MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
    	    	mb.setMessage("Please enter a BAPI function name.");
    	    	mb.setText("ERROR");
    	    	mb.open();
    	    	return;
    	    }
    	
			// The values are stored as typed, not trimmed.
			stepname = wStepname.getText();
			// Clears the search-time connection before storing the chosen one, so only the
			// selected connection remains on the meta.
			input.setSelectedConnectionInDialog("");
			input.setSelectedConnection(wConnection.getText());
			input.setBapiFunctionName(wBAPIFunctionName.getText());
			dispose();
		}
		catch(Exception e){
			new ErrorDialog(shell, "ProSAPCONN - EXAMPLECORP SAP Connector - www.sapconn-vendor.example", e.getMessage(), e);
		}
	}
}
