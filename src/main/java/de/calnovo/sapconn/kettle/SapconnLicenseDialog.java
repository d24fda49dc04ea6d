/*
 * A modal SWT dialog that shows this machine's MAC address, takes a license code and shows the
 * agreement text, then checks the code through the Sapconn singleton. open builds the widgets,
 * fills them through getData, and then runs the event loop until the shell is disposed. Both ok
 * and cancel end that loop by calling dispose, which first saves the window geometry to Props. The
 * only result is the licenseOK flag, which open returns once the loop ends.
 */
package de.calnovo.sapconn.kettle;

import be.ibridge.kettle.core.Const;
import be.ibridge.kettle.core.Props;
import be.ibridge.kettle.core.WindowProperty;
import be.ibridge.kettle.core.dialog.ErrorDialog;
import be.ibridge.kettle.trans.step.BaseStepDialog;
import be.ibridge.kettle.trans.step.BaseStepMeta;

import de.calnovo.sapconn.Sapconn;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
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

public class SapconnLicenseDialog extends Dialog{
	
	/**
	 * Reset to false at the start of each open call and set to true only by ok after a successful
	 * check, so any other way of closing makes open return false.
	 */
	private boolean licenseOK;
	    
    private Label     wlMAC;
    private Text      wMAC;
    private FormData fdlMAC, fdMAC;
    
    private Label     wlCode;
    private Text      wCode;
    private FormData fdlCode, fdCode;
    
    private Label     wlLicenseText;
    private Text      wLicenseText;
    private FormData fdlLicenseText, fdLicenseText;
    
    private Button wOK, wCancel;
    private FormData fdOK, fdCancel;
    
    private Listener lsOK, lsCancel;
    
    private Shell       shell;
    private Shell       parent;
    private Props       props;
    private BaseStepMeta meta;

    /**
     * Keeps the parent shell, which supplies the Display and owns every message box, and the Props
     * used for the look and for remembered window geometry.
     */
    public SapconnLicenseDialog(Shell par, int style, BaseStepMeta meta, Props pr)
    {
        super(par, style);
        parent = par;
        this.meta = meta;
        props = pr;
    }
    
    
    /**
     * Blocks the caller until the shell is disposed and returns true only if ok accepted a code
     * before the window closed.
     */
    public boolean open() {        
        licenseOK = false;
        
        Display display = parent.getDisplay();

        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
        props.setLook(shell);

        FormLayout formLayout = new FormLayout();
        formLayout.marginWidth  = 5;
        formLayout.marginHeight = 5;

        shell.setLayout(formLayout);
        shell.setText("ProSAPCONN license registration");

        // middle is the percentage of the width where labels end and fields begin, and margin is a
        // pixel offset used both for spacing and for button placement.
        int middle = props.getMiddlePct();
        int length = 350;
        int margin = 8;
        
        // MAC 
        wlMAC = new Label(shell, SWT.RIGHT);
        wlMAC.setText("MAC address (network card) ");
        props.setLook(wlMAC);
        fdlMAC = new FormData();
        fdlMAC.left = new FormAttachment(0, 0);
        // The label's right edge stops margin pixels short of the middle line, leaving a gap
        // before the field that starts exactly at middle.
        fdlMAC.right = new FormAttachment(middle, -margin);
        fdlMAC.top = new FormAttachment(0, margin);
        wlMAC.setLayoutData(fdlMAC);
        
        wMAC    = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        props.setLook(wMAC);
        fdMAC = new FormData();
        fdMAC.left  = new FormAttachment(middle, 0);
        fdMAC.right = new FormAttachment(100, -margin);
        fdMAC.top   = new FormAttachment(0, margin);
        wMAC.setLayoutData(fdMAC);
        
        
        // LICENSE CODE
        wlCode = new Label(shell, SWT.RIGHT);
        wlCode.setText("License code ");
        props.setLook(wlCode);
        fdlCode = new FormData();
        fdlCode.left = new FormAttachment(0, 0);
        fdlCode.right = new FormAttachment(middle, -margin);
        // Attaching to the bottom of wMAC stacks the rows as MAC, code and agreement, and each
        // later row attaches to the widget above it in the same way.
        fdlCode.top = new FormAttachment(wMAC, margin);
        wlCode.setLayoutData(fdlCode);
        
        wCode   = new Text(shell, SWT.SINGLE | SWT.BORDER );
        props.setLook(wCode);
        fdCode = new FormData();
        fdCode.left  = new FormAttachment(middle, 0);
        fdCode.right = new FormAttachment(100, -margin);
        fdCode.top   = new FormAttachment(wMAC, margin);
        wCode.setLayoutData(fdCode);
        
        
        // LICENSE TEXT
        wlLicenseText = new Label(shell, SWT.RIGHT);
        wlLicenseText.setText("License agreement ");
        props.setLook(wlLicenseText);
        fdlLicenseText = new FormData();
        fdlLicenseText.left = new FormAttachment(0, 0);
        fdlLicenseText.right = new FormAttachment(middle, -margin);
        fdlLicenseText.top = new FormAttachment(wCode, margin);
        wlLicenseText.setLayoutData(fdlLicenseText);
        
        wLicenseText   = new Text(shell, SWT.MULTI | SWT.LEFT | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        props.setLook(wLicenseText);
        fdLicenseText = new FormData();
        fdLicenseText.left  = new FormAttachment(middle, 0);
        fdLicenseText.right = new FormAttachment(100, -margin);
        fdLicenseText.top   = new FormAttachment(wCode, margin);
        // The multi-line field gets a fixed 150 pixel height hint, and the buttons are then placed
        // below it.
        fdLicenseText.height = 150;
        wLicenseText.setLayoutData(fdLicenseText);
   
        
        // BUTTONS
        
        wOK      = new Button(shell, SWT.PUSH);
        wOK.setText(" &I agree ");
        wCancel     = new Button(shell, SWT.PUSH);
        wCancel.setText(" &Cancel ");
        
        // Places both buttons in a row under wLicenseText, separated from it by margin.
        BaseStepDialog.positionBottomButtons(shell, new Button[] { wOK, wCancel }, margin, wLicenseText);
        
        // Add listeners
        lsCancel = new Listener() { public void handleEvent(Event e) { cancel(); } };
        lsOK     = new Listener() { public void handleEvent(Event e) { ok();     } };
        
        wCancel.addListener(SWT.Selection, lsCancel);
        wOK.addListener    (SWT.Selection, lsOK);
        
        SelectionAdapter lsDef=new SelectionAdapter() { public void widgetDefaultSelected(SelectionEvent e) { ok(); } };
      
        wMAC.addSelectionListener(lsDef);
        wCode.addSelectionListener(lsDef);
        wLicenseText.addSelectionListener(lsDef);
        
        // Detect X or ALT-F4 or something that kills this window...
        shell.addShellListener(  new ShellAdapter() { public void shellClosed(ShellEvent e) { cancel(); } } );
        
        shell.addDisposeListener(new DisposeListener() 
        {
          public void widgetDisposed(DisposeEvent e){}
        }
        );
        
        // Set the shell size, based upon previous time...
        WindowProperty winprop = props.getScreen(shell.getText());
        // Stored geometry is looked up by the shell title, so changing the title text loses the
        // remembered size, and pack is the fallback when nothing is stored.
        if (winprop!=null) winprop.setShell(shell); else { shell.pack(); }
        
        // get the data
        getData();
     
        shell.open();

        // Standard SWT loop. Only dispose, reached from ok or cancel, makes isDisposed true and
        // lets open return.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        
        return licenseOK;
    }
    
    /**
     * Saves the geometry before disposing, because the WindowProperty is built from the live
     * shell.
     */
    public void dispose()
    {
        props.setScreen(new WindowProperty(shell));
        shell.dispose();        
    }
    
    public void getData() {
    	// fill in the MAC address, a code placeholder and the agreement text
    	try {
    		// If reading the MAC address throws, an ErrorDialog is shown and the fields after it
    		// keep their empty text.
    		wMAC.setText(Const.getMACAddress());
    		// The placeholder starts with a space and then '*', so after trimming it starts with
    		// "*", which ok treats as no code entered.
    		wCode.setText(" * enter your code for a license or demo here * ");
    		wLicenseText.setText("By entering the license code you agree to the license agreement.\n\n"+
    							 "The agreement is downloadable at\n" +
    							 "http://www.vendor.example/downloads/KettleLicense.pdf\n"+
    							 "If you can´t get the agreement or don´t agree to it please press 'Cancel'.\n" +
    							 "Otherwise press 'I agree'. In this case we wish you a successfull " +
    							 "working with Kettle & ProSAPCONN.\n" + 
    							 "Your Acme Team");
    	} catch(Exception e) {
            new ErrorDialog(parent, "ProSAPCONN - Acme SAP Connector - www.vendor.example", e.getMessage(), e);
    	}
    }
    
    /**
     * Leaves licenseOK unchanged, so after a cancel open returns false.
     */
    private void cancel()
    {
    	// dispose and do nothing
    	try {
            dispose();    		
    	}
    	catch(Exception e){
    	      new ErrorDialog(parent, "ProSAPCONN - Acme SAP Connector - www.vendor.example", e.getMessage(), e);
    	}
    }
    
    private void ok() {
    	try {
    		// get code and check against sapconn
    		String code = wCode.getText().trim();
    		// Example: the untouched placeholder trims to "* enter your code ..." and starts with
    		// "*". The user then gets the demo hint, and the early return keeps the dialog open.
    		if(code.length()==0 || code.startsWith("*")) {
                MessageBox mb = new MessageBox(parent, SWT.OK|SWT.ICON_ERROR);
                mb.setMessage("You can get a code for a 30 day demo version by sending an e-mail to:\n\n" +
                		"demo@vendor.example\n\n" +
                		"After receiving the quick reply by e-mail you can enter the code here " +
                		"and your full functional trial version is ready to run.");
                mb.setText("LICENSING");
                mb.open();
    			return;
    		}
    		Sapconn sc = Sapconn.getInstance();
    		// A false result shows an error and returns without disposing, so the user can correct
    		// the code and try again.
    		boolean codeok = sc.checkLicensed(code);
    		if(!codeok) {
                MessageBox mb = new MessageBox(parent, SWT.OK|SWT.ICON_ERROR);
                mb.setMessage("The license code is wrong, please reenter a correct one.");
                mb.setText("LICENSING");
                mb.open();
    			return;
    		}
    		
    		// positive result
    		String licText;
    		// A value of 1 selects the trial message, and any other value selects the full-license
    		// message.
    		if(Sapconn.getLicensedAsDemo()==1) {
    			licText = "Your full functional 30 day trial version is now ready to run. We wish you a successfull testing.";
    		}
    		else {
    			licText = "Your version is now licensed. Thank you for using ProSAPCONN as a Kettle plugin.";
    		}
            MessageBox mb = new MessageBox(parent, SWT.OK|SWT.ICON_INFORMATION);
            mb.setMessage(licText);
            mb.setText("LICENSING");
            mb.open();
            // Set before dispose, because dispose ends the loop in open, which then reads this
            // flag.
            licenseOK = true;
    		dispose();
    	}
    	catch(Exception e){
            new ErrorDialog(parent, "ProSAPCONN - Acme SAP Connector - www.vendor.example", e.getMessage(), e);
    	}
    }
}
