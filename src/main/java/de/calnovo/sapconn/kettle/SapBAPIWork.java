/*
 * Runs one SAP function call as a Kettle transformation step. init gets the connection from the
 * step meta, sets the console debug level and checks the licence, and sets the opened flag that
 * processRow needs only if all of that succeeds. On the first call, processRow creates the
 * function object, fills its import and table parameters from rows read from BAPI_IN and
 * BAPI_IN_<table> steps, and runs it. It then sends each returned table's rows to a matching
 * BAPI_OUT_<table> step and sends all export parameters as one row to BAPI_OUT. run loops over
 * processRow and always ends with dispose, which closes the function object and clears the shared
 * data.
 */
package de.calnovo.sapconn.kettle;

import be.ibridge.kettle.core.LogWriter;
import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.exception.KettleException;
import be.ibridge.kettle.trans.Trans;
import be.ibridge.kettle.trans.TransMeta;
import be.ibridge.kettle.trans.step.BaseStep;
import be.ibridge.kettle.trans.step.StepDataInterface;
import be.ibridge.kettle.trans.step.StepInterface;
import be.ibridge.kettle.trans.step.StepMeta;
import be.ibridge.kettle.trans.step.StepMetaInterface;

import com.sap.mw.jco.JCO;

import de.calnovo.sapconn.BAPI;
import de.calnovo.sapconn.Sapconn;

/**
 * <p>Title: SapBAPIWork</p> 
 * @description <p>Description: Interface to SAP using JCO-Connections and
 * easy parameterized BAPIs- Step work Performer</p>
 */
public class SapBAPIWork extends BaseStep implements StepInterface {

    /**
     * Shared step data: holds the connection set in init and the function object created on the
     * first processRow, and both are cleared in dispose.
     */
    private SapBAPIData data;
    private SapBAPIMeta meta;
    /**
     * Becomes true only at the end of a successful init; while it is false, processRow returns
     * false at once, so a failed init produces no output.
     */
    private boolean opened = false;

    public SapBAPIWork(StepMeta stepMeta, StepDataInterface stepDataInterface,
            int copyNr, TransMeta transMeta, Trans trans) {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    /**
     * called for every row.<br> 
     * should <b>always</b> return false 
     * to continue with next row or stop end the step.
     * 
     * @param stepMetaInterface the step meta object
     * @param stepDataInterface the step data object
     * @return false if processing should stop. Should be allways false or 
     * error occured.
     */
    public boolean processRow(StepMetaInterface stepMetaInterface,
            StepDataInterface stepDataInterface) throws KettleException {

        if (opened == false) {
            return false; // INIT FAILED !
        }
        meta = (SapBAPIMeta) stepMetaInterface;
        data = (SapBAPIData) stepDataInterface;

        try {
            // The function is created, filled and executed only once per step run, and the
            // BaseStep flag first is cleared here to guard that.
            if (first == true) {
                first = false;
                Sapconn.showDebug("method processRow - first - createBAPI");
                logDebug("method processRow - first - createBAPI");

                Sapconn sc = Sapconn.getInstance();

                // Create BAPI Object ...
                data.bapi = sc.createBAPI(data.con, meta.getBapiFunctionName());
                //Test for error
                if (data.bapi == null) {
                    // Each failure path logs the last error Sapconn recorded, flags an error,
                    // stops the whole transformation and marks output done before returning false.
                    logError(Sapconn.getLastErrorDescription());
                    setErrors(1);
                    stopAll();
                    setOutputDone();
                    return false;
                }

                //processRow - get Parameters
                Sapconn.showDebug("method processRow - first - set BAPI parameters");
                logDebug("method processRow - first - set BAPI parameters");
                // setBAPIinput returns false only when no row arrives from BAPI_IN, so a missing
                // input row aborts the step.
                if (setBAPIinput(data.bapi) == false) {
                    logError(Sapconn.getLastErrorDescription());
                    setErrors(1);
                    stopAll();
                    setOutputDone();
                    return false;
                }

                //processRow - runBAPI
                Sapconn.showDebug("method processRow - first - runBAPI starts");
                logDebug("method processRow - first - runBAPI starts");
                // Executes the filled function over the connection from init; only after this call
                // are the table and export lists read below filled with results.
                if (sc.runBAPI(data.con, data.bapi) == false) {
                    logError(Sapconn.getLastErrorDescription());
                    setErrors(1);
                    stopAll();
                    setOutputDone();
                    return false;
                }

            }
            Row r = null;
            // Process Table parameter
            JCO.ParameterList tableList = data.bapi.getBapiFunction().getTableParameterList();
            JCO.FieldIterator itt = tableList.fields();
            while (itt.hasNextFields()) {
                JCO.Field field = itt.nextField();
                Sapconn.showDebug("   " + field.getName() + " --- " + field.getDescription());
                String stepName = "BAPI_OUT_" + field.getName();
                logDebug("BAPI search step: " + stepName);
                if (getTransMeta().findStep(stepName) != null) {
                    logDebug("BAPI found step: " + stepName);
                    JCO.Table rTab = tableList.getTable(field.getName());
                    if (!rTab.isEmpty()) {
                        logDebug("BAPI table info: " + rTab.getTabLength());
                        // The cursor is moved to the first row before its conversion, and nextRow
                        // advances and returns false after the last row, so the first row is
                        // handled outside the loop.
                        rTab.firstRow();
                        logDebug("BAPI put row one to step: " + stepName);
                        Row rT1 = SapBAPIMeta.convertSAPtoKettleValues(rTab);
                        putRowTo(rT1, stepName);
                        while (rTab.nextRow()) {
                            logDebug("BAPI put row to step: " + stepName);
                            Row rT = SapBAPIMeta.convertSAPtoKettleValues(rTab);
                            putRowTo(rT, stepName);
                        }
                    }
                }
            }

            // Process Output parameter
            JCO.Table sapTable = new JCO.Table("ExportParameter");

            // A one-row table holds every export parameter as a column, so the same table-to-row
            // conversion can turn them into one Kettle row. A structure's fields become columns
            // named from the structure name passed through Sapconn.replaceCaseInsensitive with "_"
            // and "", then an underscore, then the field name.
            sapTable.setTabLength(1);
            Sapconn.showDebug("method prepareBAPI - function.getExportParameterList();");
            JCO.ParameterList exportList = data.bapi.getBapiFunction().getExportParameterList();
            JCO.FieldIterator ite = exportList.fields();
            while (ite.hasNextFields()) {
                JCO.Field field = ite.nextField();
                Sapconn.showDebug("   " + field.getName() + " --- " + field.getDescription());
                if (field.isStructure()) {
                    JCO.Structure fStruc = field.getStructure();
                    JCO.FieldIterator fsti = fStruc.fields();
                    while (fsti.hasNextFields()) {
                        JCO.Field fsField = fsti.nextField();
                        Sapconn.showDebug("      Structure: " + fsField.getName() + " --- " + field.getDescription());
                        sapTable.addInfo(Sapconn.replaceCaseInsensitive(field.getName(), "_", "") + "_" + fsField.getName(),
                                fsField.getType(),
                                fsField.getLength(),
                                fsField.getLength(),
                                fsField.getDecimals(),
                                "",
                                fsField.getDescription(),
                                4, null, null);
                    }
                } else {
                    sapTable.addInfo(field.getName(),
                            field.getType(),
                            field.getLength(),
                            field.getLength(),
                            field.getDecimals(),
                            "",
                            field.getDescription(),
                            4, null, null);
                }
            }
            sapTable.appendRow();
            // A second pass over the same export list fills the single appended row; column names
            // are built exactly as in the first pass so that each setValue finds the column it
            // defined.
            ite = exportList.fields();
            while (ite.hasNextFields()) {
                JCO.Field field = ite.nextField();
                Sapconn.showDebug("   " + field.getName() + " --- " + field.getDescription());
                if (field.isStructure()) {
                    JCO.Structure fStruc = field.getStructure();
                    JCO.FieldIterator fsti = fStruc.fields();
                    while (fsti.hasNextFields()) {
                        JCO.Field fsField = fsti.nextField();
                        Sapconn.showDebug("      Structure: " + fsField.getName() + " --- " + field.getDescription());
                        String targetFieldName = Sapconn.replaceCaseInsensitive(field.getName(), "_", "") + "_" + fsField.getName();
                        sapTable.setValue(fsField.getValue(),
                                targetFieldName);
                    }
                } else {
                    sapTable.setValue(field.getValue(),
                            field.getName());
                }

            }
            r = SapBAPIMeta.convertSAPtoKettleValues(sapTable);

            // One row reaches BAPI_OUT per processRow call that gets this far, and since
            // processRow then returns false, that is one row per step run.
            putRowTo(r, "BAPI_OUT");
            // Counts only the export row, not the table rows sent to BAPI_OUT_ steps.
            linesInput++;
            // A progress line is logged every 5000 rows.
            if (linesInput % 5000 == 0) {
                logBasic("Linenr " + linesInput);
            }
        } catch (Exception e) {
            // Any exception while creating, running or reading the function ends the step with
            // code PSC0032 through the same abort sequence.
            Sapconn.setLastErrorException("PSC0032 - Error reading rows: " + e.getMessage(), e);
            logError(Sapconn.getLastErrorDescription());
            setErrors(1);
            stopAll();
            setOutputDone();
            return false;
        }
        // Returning false even on success ends the run loop after this single call.
        setOutputDone();
        return false;
    }

    /**
     * Reads exactly one row from BAPI_IN for the import parameters, then, for each table
     * parameter, reads rows from BAPI_IN_<table> until that step yields null, appending one table
     * row per input row. Returns true once all tables are read, even when some fields were not
     * found and were skipped.
     */
    private boolean setBAPIinput(BAPI bapi) {
        Row r = getRowFrom("BAPI_IN");
        if (r == null) {
            return false;
        }
        // import parameter
        JCO.ParameterList importList = bapi.getBapiFunction().getImportParameterList();
        JCO.FieldIterator iti = importList.fields();
        while (iti.hasNextFields()) {
            JCO.Field field = iti.nextField();
            Sapconn.showDebug("   " + field.getName() + " --- " + field.getDescription());
            logDebug("BAPI import parameter:   " + field.getName() + " --- " + field.getDescription());
            if (field.isStructure()) {
                JCO.Structure fStruc = field.getStructure();
                JCO.FieldIterator fsti = fStruc.fields();
                while (fsti.hasNextFields()) {
                    JCO.Field fsField = fsti.nextField();
                    Sapconn.showDebug("BAPI import parameter with structure: " + fsField.getName() + " --- " + field.getDescription());
                    logDebug("BAPI import parameter with structure: " + fsField.getName() + " --- " + field.getDescription());
                    // Structure fields are looked up under the same flattened name used for export
                    // columns: the processed structure name, an underscore, then the field name.
                    setBAPIfield(fsField, Sapconn.replaceCaseInsensitive(field.getName(), "_", "") + "_" + fsField.getName(), r);
                }
            } else {
                setBAPIfield(field, field.getName(), r);
            }
        }

        // tabel parameter

        JCO.ParameterList tableList = bapi.getBapiFunction().getTableParameterList();
        JCO.FieldIterator itt = tableList.fields();
        while (itt.hasNextFields()) {
            JCO.Field field = itt.nextField();
            Sapconn.showDebug("   " + field.getName() + " --- " + field.getDescription());
            Row rTab = getRowFrom("BAPI_IN_" + field.getName());
            // Tables are filled in parameter order, each draining its input step before the next;
            // if the first read returns null, the table stays empty.
            while (rTab != null) {
                JCO.Table tableFields = bapi.getBapiFunction().getTableParameterList().getTable(field.getName());
                // appendRow adds a row and positions the table on it, so the following setValue
                // calls write into the new row.
                tableFields.appendRow();
                JCO.FieldIterator ittf = tableFields.fields();
                while (ittf.hasNextFields()) {
                    JCO.Field tableField = ittf.nextField();
                    Sapconn.showDebug("      " + tableField.getName() + " --- " + tableField.getDescription());
                    setBAPIfield(tableField, tableField.getName(), rTab);
                }
                rTab = getRowFrom("BAPI_IN_" + field.getName());
            }

        }

        return true;
    } // setBAPIinput

    /**
     * Looks up the value for one SAP field in a Kettle row under up to three column names and sets
     * it according to the SAP field type. A field found under no name is left untouched and only
     * logged at debug level.
     */
    private void setBAPIfield(JCO.Field fieldTarget, String fieldNameToCheck, Row r) {
        String fieldName = fieldNameToCheck;
        String v = r.getString(fieldName, "");
        if ((v == null) || (v == "")) {
            // Attempt 1
            fieldName = fieldNameToCheck + "1";
            v = r.getString(fieldName, "");
            if ((v == null) || (v == "")) {
                //Attempt 2
                fieldName = Sapconn.replaceCaseInsensitiveOnlyOnce(fieldNameToCheck, "_", "1") + "1";
                v = r.getString(fieldName, "");
                if ((v == null) || (v == "")) {
                    //Not found, ignore !!!
                    logDebug("BAPI field " + fieldNameToCheck + " not found: will be ignored");
                    return;
                }
            }
            // Attemp succeed
        }
        // fieldName now holds whichever candidate yielded a value, and every branch below reads
        // the row again under that name.
        int ftype = fieldTarget.getType();
        //List of SAP types => input ==> all Character Types
        if (((ftype == JCO.TYPE_CHAR) || (ftype == JCO.TYPE_STRING) || (ftype == JCO.TYPE_XSTRING))) {
            fieldTarget.setValue(r.getString(fieldName, ""));
            logDebug("Set BAPI field (TYPE_CHAR or STRING) [" + fieldName + "] to [" + r.getString(fieldName, "") + "]");

        } else
            if (ftype == JCO.TYPE_FLOAT)
            {
                // Floating-point and packed decimal fields take the row's numeric value, with 0 as
                // the default when the column is absent.
                fieldTarget.setValue(r.getNumber(fieldName, 0d));
                logDebug("Set BAPI field (TYPE_FLOAT) [" + fieldName + "] to [" + r.getString(fieldName, "") + "]");
            } else if (ftype == JCO.TYPE_BCD)
            {
                fieldTarget.setValue(r.getNumber(fieldName, 0d));
                logDebug("Set BAPI field (TYPE_BCD) [" + fieldName + "] to [" + r.getString(fieldName, "") + "]");
            } else if (ftype == JCO.TYPE_NUM) // only characters
            {
                // NUM, DATE and TIME fields receive the row's string value, not a number or date
                // object.
                fieldTarget.setValue(r.getString(fieldName, ""));
                logDebug("Set BAPI field (TYPE_NUM) [" + fieldName + "] to [" + r.getString(fieldName, "") + "]");
            } else if (ftype == JCO.TYPE_DATE)
            {
                fieldTarget.setValue(r.getString(fieldName, ""));
                logDebug("Set BAPI field (TYPE_DATE) [" + fieldName + "] to [" + r.getString(fieldName, "") + "]");
            } else if (ftype == JCO.TYPE_TIME)
            {
                fieldTarget.setValue(r.getString(fieldName, ""));
                logDebug("Set BAPI field (TYPE_TIME) [" + fieldName + "] to [" + r.getString(fieldName, "") + "]");
            } else if (ftype == JCO.TYPE_BYTE)
            {
                // Byte and all integer types take the row's integer value, with 0 as the default.
                fieldTarget.setValue(r.getInteger(fieldName, 0l));
                logDebug("Set BAPI field (TYPE_BYTE) [" + fieldName + "] to [" + r.getString(fieldName, "") + "]");
            } else if ((ftype == JCO.TYPE_INT) || (ftype == JCO.TYPE_INT1) || (ftype == JCO.TYPE_INT2))
            {
                fieldTarget.setValue(r.getInteger(fieldName, 0l));
                logDebug("Set BAPI field (TYPE_INT or INT1 or INT2) [" + fieldName + "] to [" + r.getString(fieldName, "") + "]");
            } else {
                // BAPI types not know yet = set as STRING and hope ...
                fieldTarget.setValue(r.getString(fieldName, ""));
                logDebug("Set BAPI field (unknown type) [" + fieldName + "] to [" + r.getString(fieldName, "") + "]");
            }
    } // of settings JCO parameter depending on field type

    /**
     * Initialise step
     */
    public boolean init(StepMetaInterface stepMetaInterface,
            StepDataInterface stepDataInterface) {
        Sapconn.showDebug("method init is called.");
        logDebug("method init is called.");
        try {
            meta = (SapBAPIMeta) stepMetaInterface;
            data = (SapBAPIData) stepDataInterface;

            // Receive the database connections
            meta.setDatabasesList(this.getTransMeta().getDatabases());

            // get JCO.Connection
            data.con = meta.getConnection();
            //Test for error
            if (data.con == null) {
                // A null connection means getConnection failed, and its cause is read from
                // Sapconn's last error.
                logError(Sapconn.getLastErrorDescription());
                setErrors(1);
                stopAll();
                return false;
            }
            // Called only for its effect; the returned instance is not used here.
            Sapconn.getInstance();
            // check for debug level
            LogWriter log = LogWriter.getInstance();
            // Console debugging follows Kettle's log level: row level turns raw-row output on and
            // leaves the general debug flag unchanged, debug level turns general debug on and raw
            // rows off, and any other level turns both off.
            if (log.isRowLevel()) {
                Sapconn.setDebugRawRow(true);
                logRowlevel("ProSAPCONN detailed row logging goes to console.");
            } else {
                if (log.isDebug()) {
                    Sapconn.setDebugRawRow(false);
                    Sapconn.setDebug(true);
                    logDebug("ProSAPCONN detailed debug logging goes to console.");
                } else {
                    Sapconn.setDebugRawRow(false);
                    Sapconn.setDebug(false);
                }
            }

            // The step refuses to start unless Sapconn reports a valid licence, and opened stays
            // false.
            if (Sapconn.isLicensed() == false) {
                logError("PSC0039 - Licence not valid. Please contact support@vendor.example");
                setErrors(1);
                stopAll();
                return false;
            }
            Sapconn.showDebug("method init was successfull.");
            logDebug("method init was successfull.");
            opened = true;
        } catch (Exception e) {
            Sapconn.setLastErrorException("PSC0029 - Step initialization failed: " + e.getMessage(), e);
            logError(Sapconn.getLastErrorDescription());
            setErrors(1);
            stopAll();
            return false;
        }
        // Reached only with opened set to true; the base class init decides the final result.
        return super.init(stepMetaInterface, stepDataInterface);
    }

    /**
     * close all pendantic connection and other 
     * open stuff.
     */
    public void dispose(StepMetaInterface stepMetaInterface,
            StepDataInterface stepDataInterface) {
        Sapconn.showDebug("method dispose is called.");
        logDebug("method dispose is called.");
        meta = (SapBAPIMeta) stepMetaInterface;
        data = (SapBAPIData) stepDataInterface;

        // Closes the function object only if the first processRow created it; clearing both
        // references means a repeated dispose finds nothing to close.
        if (data.bapi != null) {
            data.bapi.close();
        }
        data.bapi = null;
        data.con = null;

        super.dispose(stepMetaInterface, stepDataInterface);
    }

    /**
     * Run is were the action happens! 
     */
    public void run() {
        Sapconn.showDebug("method run is called.");
        logBasic("Starting to run...");
        try {
            // The empty body leaves all work to processRow, and because processRow always returns
            // false, the loop runs exactly once.
            while (processRow(meta, data) && !isStopped()) {
            }
        } catch (Exception e) {
            logError("Unexpected error in: " + e.toString());
            setErrors(1);
            stopAll();
        } finally {
            // finally closes the function object, logs the count and signals the stop even after
            // an unexpected error.
            dispose(meta, data);
            logBasic("Finished, processing " + linesInput + " rows");
            markStop();
        }
    } // run  
} // class SapBAPIWork
