package de.calnovo.sapconn.kettle;

import be.ibridge.kettle.core.CheckResult;
import be.ibridge.kettle.core.Const;
import be.ibridge.kettle.core.DBCache;
import be.ibridge.kettle.core.DBCacheEntry;
import be.ibridge.kettle.core.LogWriter;
import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.XMLHandler;
import be.ibridge.kettle.core.database.DatabaseMeta;
import be.ibridge.kettle.core.exception.KettleDatabaseException;
import be.ibridge.kettle.core.exception.KettleException;
import be.ibridge.kettle.core.exception.KettleXMLException;
import be.ibridge.kettle.core.value.Value;
import be.ibridge.kettle.repository.Repository;
import be.ibridge.kettle.trans.Trans;
import be.ibridge.kettle.trans.TransMeta;
import be.ibridge.kettle.trans.step.BaseStepMeta;
import be.ibridge.kettle.trans.step.StepDataInterface;
import be.ibridge.kettle.trans.step.StepDialogInterface;
import be.ibridge.kettle.trans.step.StepInterface;
import be.ibridge.kettle.trans.step.StepMeta;
import be.ibridge.kettle.trans.step.StepMetaInterface;

import com.sap.mw.jco.JCO;

import de.calnovo.sapconn.BAPI;
import de.calnovo.sapconn.Connection;
import de.calnovo.sapconn.Sapconn;
import de.calnovo.sapconn.TableMetaExtra;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;

import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

/**
 * Step definition of this plugin.
 */
public class SapBAPIMeta extends BaseStepMeta implements StepMetaInterface
{
  /** version of this step */
  public static final String SAPBAPI_KETTLE_VERSION = "2.3.0";
  /** version of the MetaData (this XML or repository entry). */
  public static final int SAPBAPI_META_DATA_COMPATIBILITY_VERSION = 1;

  private ArrayList databasesList = null;
  private ArrayList fieldsList = null;

  private String selectedConnectionInDialog = "";
  private String selectedConnection         = "";
  private String  bapiFunctionName  = "";

  /**
   * Constructor of the meta-data.
   * @throws KettleException is a Kettle problems occurs
   */
  public SapBAPIMeta()
  	throws KettleException
  {
    super();
    Sapconn.showDebug("constructor SapconnMeta() is called.");
    checkCorrectVersion();
  }

  /**
   * Constructor of the meta-data.
   * @throws KettleException is a Kettle problems occurs
   */
  public SapBAPIMeta(Node stepnode, ArrayList databases, Hashtable counters)
		  	throws KettleException
  {
    Sapconn.showDebug("constructor SapBAPIMeta(Node stepnode, ArrayList databases, Hashtable counters) is called.");
    checkCorrectVersion();
    loadXML(stepnode, databases, counters);
    databasesList = databases;
  }

  /**
   * Constructor of the meta-data.
   * @throws KettleException is a Kettle problems occurs
   */
  public SapBAPIMeta(Repository rep, long id_step, ArrayList databases, Hashtable counters)
		  throws KettleException
	{
	  super();
	  Sapconn.showDebug("constructor SapBAPIMeta(Repository rep, long id_step, ArrayList databases, Hashtable counters) is called.");
	  checkCorrectVersion();
	  readRep(rep, id_step, databases, counters);
	  databasesList = databases;
	}

  private void checkCorrectVersion()
  {
	// Compares the step version with the kernel version and stops with PSC0010 when they differ.
	if (!Sapconn.SAPCONN_KERNEL_VERSION.equals(SapBAPIMeta.SAPBAPI_KETTLE_VERSION))
	  throw new RuntimeException("PSC0010 - Wrong SAPCONN_KERNEL_VERSION: "+Sapconn.SAPCONN_KERNEL_VERSION+", SAPCONN_KETTLE_VERSION: "+SapBAPIMeta.SAPBAPI_KETTLE_VERSION);
  }

  /**
   * Copies the login settings of the DatabaseMeta whose name matches the chosen connection into
   * con; if several have that name the last one wins. Returns false when none matches.
   */
  private boolean getConnectionProperties(Connection con)
  {
    Sapconn.showDebug("method getConnectionProperties is called.");
    boolean rv = false;
    DatabaseMeta dbm = null;
    
    // databasesList is set only by the constructors that load XML or repository data, by loadXML,
    // readRep or setDatabasesList; the no-argument constructor leaves it null.
    if (databasesList == null)
      throw new RuntimeException("PSC0011 - Internal error: databasesList is null.");

    String selConnection = getSelectedConnectionOrDialogConnection();
    if (selConnection == null || selConnection.trim().length() == 0)
    	throw new RuntimeException("PSC0016 - Please select a valid SAP connection.");

    for (int i=0; i<databasesList.size(); i++)
    {
      if (((DatabaseMeta)databasesList.get(i)).getName().equals(selConnection))
		  dbm = (DatabaseMeta)databasesList.get(i);
	}

    if (dbm != null)
    {
      // Once a connection has Debug=TRUE, debugging stays on for the whole process, including for
      // other steps.
      if (dbm.getAttributes().getProperty("Debug","").equalsIgnoreCase("TRUE"))
      {
    	Sapconn.setDebug(true);
        Sapconn.showDebug("method getConnectionProperties is called: debugging is activated until program ends.");
      }

      // Missing attributes fall back to client 000, language EN and system number 00.
      con.setClientSapClient(dbm.getAttributes().getProperty("SAPClient", "000"));
      con.setClientUserID(dbm.getUsername());
      con.setClientPassword(dbm.getPassword());
      con.setClientLanguage(dbm.getAttributes().getProperty("SAPLanguage", "EN"));
      con.setClientHostIP(dbm.getHostname());
      con.setClientSystemNumber(dbm.getAttributes().getProperty("SAPSystemNumber", "00"));

      Sapconn.showDebug("method getConnectionProperties is called, HOSTIP: "+con.getClientHostIP());
      
      rv = true;
    }
    
    return rv;
  }

  /**
   * Gets the connection
   */
  public Connection getConnection()
  {
    Sapconn.showDebug("method getConnection is called.");

    Connection con = new Connection();
    boolean rv = getConnectionProperties(con);
    if (!rv)
      throw new RuntimeException("PSC0009 - Error getting connection properties for connection: "+
    		                     getSelectedConnectionOrDialogConnection());

    // connect to SAP            
    Sapconn sc = Sapconn.getInstance();
    // con is replaced by the object that open returns; the local object above only carried the
    // settings.
    con = sc.open(con.getClientSapClient(),
                  con.getClientUserID(),
                  con.getClientPassword(),
                  con.getClientLanguage(),
                  con.getClientHostIP(),
                  con.getClientSystemNumber());
    
    return con;
  }

  /**
   * method findBAPIsByName
   * @param String 	name				pattern of the function module name (* as wildcard)
   * @param String 	language (en/de)	language definition for the short text
   * @return TreeMap findResult 			result contains: key=function module/value={name, short text}
   */
  public TreeMap findBAPIsByName(String name, String language, int limit)
  {
    Sapconn.showDebug("method findBAPIsByName is called");
    Connection con = getConnection();
    if (con == null)
      throw new RuntimeException(Sapconn.getLastException());
    return TableMetaExtra.findFunctionsByName(con, name, language, limit);
  }

  /**
   * Adds one Value per column of sapTable to row and returns the same row, carrying names, types
   * and lengths but no data; origin is not used.
   */
  public Row convertSAPtoKettle(Row row, JCO.Table sapTable, String origin) 
  {    
    int fc = sapTable.getFieldCount();

    for (int i=0;i<fc;i++) 
    {
      String fieldName        = sapTable.getName(i);
      int length              = sapTable.getLength(i);
      int decimals            = sapTable.getDecimals(i);
      int ftype               = sapTable.getType(i);
      String ftypeDescription = sapTable.getTypeAsString(i);
    
      // map the JCo field type to a Kettle value type
      int vtype = Value.VALUE_TYPE_STRING;
      if (ftype == JCO.TYPE_CHAR || ftype == JCO.TYPE_STRING || ftype == JCO.TYPE_XSTRING)
      {
        vtype = Value.VALUE_TYPE_STRING;
      }
      else if (ftype == JCO.TYPE_FLOAT)
      {
        vtype = Value.VALUE_TYPE_NUMBER;
        length = 0;
        decimals = 0;
      }
      else if (ftype == JCO.TYPE_BCD)
      {
      	vtype = Value.VALUE_TYPE_BIGNUMBER;
    	// For BCD the reported length is doubled and capped at 31, for example a length of 20
    	// becomes 31 and a length of 8 becomes 16.
    	length *= 2;
    	if (length > 31)
    	   length = 31;
      }
      else if (ftype == JCO.TYPE_NUM)
      {
        vtype = Value.VALUE_TYPE_STRING;
      }
      else if (ftype == JCO.TYPE_DATE)
      {
        vtype = Value.VALUE_TYPE_STRING;
      }
      else if (ftype == JCO.TYPE_TIME)
      {
        vtype = Value.VALUE_TYPE_STRING;
      }
      else if (ftype == JCO.TYPE_BYTE)
      {
        vtype = Value.VALUE_TYPE_STRING;
        length *= 2;
      }
      else if (ftype == JCO.TYPE_INT || ftype == JCO.TYPE_INT1 || ftype == JCO.TYPE_INT2)
      {
        // INT2 gets length 5, INT gets length 10 and INT1 gets length 3, whatever length the
        // table reports.
        vtype = Value.VALUE_TYPE_INTEGER;
    	if (ftype == JCO.TYPE_INT2)
    	  length = 5;
    	else if (ftype == JCO.TYPE_INT)
      	  length = 10;
    	else
    	  length = 3;
      }
      else
    	  vtype = Value.VALUE_TYPE_STRING;

      Value field = new Value(fieldName, vtype);
      
      // A length of 0, as forced for FLOAT, leaves the Value at its default length and precision.
      if (length > 0)    field.setLength(length, decimals);
      field.setOrigin(sapTable.getDescription(i)+" ["+ftypeDescription+"/"+Value.getTypeDesc(vtype)+"]");

      row.addValue(field);
    }

    return row;
  }

  /**
   * Builds a new Row from the current row of sapTable with one Value per column; the type mapping
   * must stay the same as in convertSAPtoKettle so that data rows match the layout reported by
   * getFields.
   */
  public static final Row convertSAPtoKettleValues(JCO.Table sapTable) 
  {
    Row row = new Row();
    
    int fc = sapTable.getFieldCount();
    LogWriter log = LogWriter.getInstance();

    if (log.isRowLevel()) Sapconn.showDebug("Next Row:");
    
    for (int i=0;i<fc;i++) 
    {
      String fieldName        = sapTable.getName(i);
      int length              = sapTable.getLength(i);
      int decimals            = sapTable.getDecimals(i);
      int ftype               = sapTable.getType(i);
      // The column count comes from the table metadata, so this loop runs even when the table
      // holds no rows; the isEmpty check below then leaves each value unset while its type, length
      // and origin are still filled in.
      String ftypeDescription = sapTable.getTypeAsString(i);
    
      int vtype = Value.VALUE_TYPE_STRING;

      Value field = new Value(fieldName, Value.VALUE_TYPE_STRING);
      
      if (sapTable != null && !sapTable.isEmpty())
      {
        if (ftype == JCO.TYPE_CHAR || ftype == JCO.TYPE_STRING || ftype == JCO.TYPE_XSTRING)
        {
          vtype = Value.VALUE_TYPE_STRING;
          field.setValue(sapTable.getString(i));
        }
        else if (ftype == JCO.TYPE_FLOAT)
        {
          vtype = Value.VALUE_TYPE_NUMBER;
          if (sapTable.getDecimals(i) == 0)
          {
          	// For a FLOAT field without decimals a long is tried first and any exception falls
          	// back to double, so values beyond the long range still produce a value.
          	try { field.setValue(sapTable.getLong(i)); } catch (Exception e) { field.setValue(sapTable.getDouble(i)); };
          }
          else
          	// values with decimals are read as double
          	field.setValue(sapTable.getDouble(i));
          
          length = 0;
          decimals = 0;
        }
        else if (ftype == JCO.TYPE_BCD)
        {
        	vtype = Value.VALUE_TYPE_BIGNUMBER;
          field.setValue(sapTable.getBigDecimal(i));
      	  length *= 2;
      	  if (length > 31)
      		 length = 31;
        }
        else if (ftype == JCO.TYPE_NUM)
        {
          vtype = Value.VALUE_TYPE_STRING;
          field.setValue(sapTable.getString(i));
        }
        else if (ftype == JCO.TYPE_DATE)
        {
          // Date separators "-", "." and ":" are removed, so a value such as 2001-12-31 becomes
          // 20011231, and it is passed on as a string.
          String tmpDate = sapTable.getString(i);
          tmpDate = Sapconn.replaceCaseInsensitive(tmpDate, "-", "");
          tmpDate = Sapconn.replaceCaseInsensitive(tmpDate, ".", "");
          tmpDate = Sapconn.replaceCaseInsensitive(tmpDate, ":", "");
          vtype = Value.VALUE_TYPE_STRING;
          field.setValue(tmpDate);
        }
        else if (ftype == JCO.TYPE_TIME)
        {
          String tmpTime = sapTable.getString(i);
          tmpTime = Sapconn.replaceCaseInsensitive(tmpTime, "-", "");
          tmpTime = Sapconn.replaceCaseInsensitive(tmpTime, ".", "");
          tmpTime = Sapconn.replaceCaseInsensitive(tmpTime, ":", "");
          vtype = Value.VALUE_TYPE_STRING;
          field.setValue(tmpTime);
        }
        else if (ftype == JCO.TYPE_BYTE)
        {
        	vtype = Value.VALUE_TYPE_STRING;
        	length *= 2;
        	field.setValue(sapTable.getString(i));
        }
        else if (ftype == JCO.TYPE_INT || ftype == JCO.TYPE_INT1 || ftype == JCO.TYPE_INT2)
        {
        	vtype = Value.VALUE_TYPE_INTEGER;
        	field.setValue(sapTable.getLong(i));
        	
        	if (ftype == JCO.TYPE_INT2)
          	  length = 5;
          	else if (ftype == JCO.TYPE_INT)
            	  length = 10;
          	else
          	  length = 3;
        }
        else 
        {
          vtype = Value.VALUE_TYPE_STRING;
          field.setValue(sapTable.getString(i));
        }
      }
      
      if (log.isRowLevel()) 
        Sapconn.showDebug("     KettleValue: "+fieldName+" ["+ftypeDescription+"/"+Value.getTypeDesc(vtype)+"] -->"+field.getString()+"<--");
      // The type is set after the value, because the Value was created as a string before the
      // branch chose the real type.
      field.setType(vtype);
      
      if (length > 0)    field.setLength(length, decimals);
      field.setOrigin(sapTable.getDescription(i)+" ["+ftypeDescription+"/"+Value.getTypeDesc(vtype)+"]");

      row.addValue(field);
    }

    return row;
  }

  /**
   * Get the fields back from an input stream.
   */
  public Row getFields(Row r, String name, Row info)
  {
    return getFieldsForTableAndSelectedFields(r, name, info, this.getBapiFunctionName());
  }
  
  /**
   * Get the fields back from an input stream.
   * @param r current row
   * @param name name
   * @param info info
   * @param bapiFunctionName BAPI name
   * @return #Row with the selected fields
   */
  public Row getFieldsForTableAndSelectedFields(Row r, String name, Row info, String bapiFunctionName)
  {
    Sapconn.showDebug("method getFieldsForTableAndSelectedFields is called for table: "+bapiFunctionName);
    
    Connection con = new Connection();
    boolean rv = getConnectionProperties(con);
    if (!rv)
      throw new RuntimeException("PSC0009 - Error getting connection properties for connection: "+
    		                     getSelectedConnectionOrDialogConnection());    
    
    DBCache dbcache = DBCache.getInstance();
    // The cache key combines client, host, system number and function name, so the same BAPI on
    // another system or client gets its own entry.
    String lookupString = con.getClientSapClient()+", "+con.getClientHostIP()+", "+con.getClientSystemNumber()+", "+bapiFunctionName;
    DBCacheEntry entry = new DBCacheEntry(con.getClientHostIP(), lookupString);
    // The cache lookup result is not used: the layout is always read again from SAP and then
    // stored under this key.
    dbcache.get(entry);

    Row row = r;
    Sapconn sc = null;
    
    try
    {
      sc = Sapconn.getInstance();
      con = sc.open(con.getClientSapClient(),
                    con.getClientUserID(),
                    con.getClientPassword(),
                    con.getClientLanguage(),
                    con.getClientHostIP(),
                    con.getClientSystemNumber());
      
      if (con != null)
      {
        BAPI bapi = sc.createBAPI(con, bapiFunctionName);
        
        JCO.ParameterList tableList = bapi.getBapiFunction().getTableParameterList();
        JCO.FieldIterator itt = tableList.fields();
        
        while (itt.hasNextFields())
        {
          JCO.Field field = itt.nextField();
          Sapconn.showDebug("   "+field.getName()+" --- "+field.getDescription());
          
          String tableName = field.getName();

          // other table parameters are ignored
          if (tableName.equalsIgnoreCase("ORDER_ITEMS_OUT"))
            row = convertSAPtoKettle(r, bapi.getBapiFunction().getTableParameterList().getTable(tableName), "");
        }
        
        // This one-row table is never filled with data; it only holds column descriptions of the
        // export parameters so that convertSAPtoKettle can turn them into fields.
        JCO.Table sapTable = new JCO.Table("ExportParameter");
        sapTable.setTabLength(1);
        
        Sapconn.showDebug("method prepareBAPI - function.getExportParameterList();");
        JCO.ParameterList exportList = bapi.getBapiFunction().getExportParameterList();    
        JCO.FieldIterator ite = exportList.fields();

        while (ite.hasNextFields())
        {
          JCO.Field field = ite.nextField();
          Sapconn.showDebug("   "+field.getName()+" --- "+field.getDescription());

          if (field.isStructure())
          {
            JCO.Structure fStruc = field.getStructure();
            JCO.FieldIterator fsti = fStruc.fields();
            
            while (fsti.hasNextFields())
            {
              JCO.Field fsField = fsti.nextField();
              Sapconn.showDebug("      Structure: "+fsField.getName()+" --- "+field.getDescription());
              // JCO.Table usage: (String name, int type, int length, int byteLength, int decimals, String initial, String description, int ptype, String iso, String table)
              sapTable.addInfo(Sapconn.replaceCaseInsensitive(field.getName(), "_", "")+"_"+fsField.getName(), fsField.getType(), fsField.getLength(), fsField.getLength(), fsField.getDecimals(), "", fsField.getDescription(), 4, null, null);
            }
          }
          else
            // JCO.Table usage: (String name, int type, int length, int byteLength, int decimals, String initial, String description, int ptype, String iso, String table)
            sapTable.addInfo(field.getName(),  field.getType(), field.getLength(), field.getLength(), field.getDecimals(), "", field.getDescription(), 4, null, null);
        }
        
        row = convertSAPtoKettle(row, sapTable, "");
      }
    }
    catch (RuntimeException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }

    // sc.open appears to return null when it fails; the last error recorded by Sapconn is then
    // thrown, and nothing is cached.
    if (con == null)
      throw new RuntimeException(Sapconn.getLastErrorDescription(), Sapconn.getLastException());
    
    dbcache.put(entry, row);
   
    return row;
  }
  
  public Object clone()
  {
    Sapconn.showDebug("method clone is called.");
    Object retval = super.clone();
    return retval;
  }
  
  /**
   * The method <b>getXML</b> gets the XML describing this step.
   */
  public String getXML()
  {
    Sapconn.showDebug("method getXML is called.");
    String retval="";
    
    retval+="    "+XMLHandler.addTagValue("VersionPSC", SAPBAPI_KETTLE_VERSION);
    retval+="    "+XMLHandler.addTagValue("VersionMD",  SAPBAPI_META_DATA_COMPATIBILITY_VERSION);
    // The dialog selection takes precedence over the loaded connection, so an unsaved choice made
    // in the dialog is written out.
    retval+="    "+XMLHandler.addTagValue("Connection", getSelectedConnectionOrDialogConnection());
    retval+="    "+XMLHandler.addTagValue("BAPIFunctionName", getBapiFunctionName());
    
    return retval;
  }

  /**
   * Load the XML from a XML-node
   */
  public void loadXML(Node stepnode, ArrayList databases, Hashtable counters) throws KettleXMLException
  {
    Sapconn.showDebug("method loadXML is called.");
    this.databasesList = databases;
    int versionMD = 0;
    String versionPSC = "";

    try
    {
      setSelectedConnection(XMLHandler.getTagValue(stepnode, "Connection"));
      setBapiFunctionName(XMLHandler.getTagValue(stepnode, "BAPIFunctionName"));

      // A missing or non-numeric VersionMD becomes 0, which always passes checkVersionMD.
      versionMD = Const.toInt(XMLHandler.getTagValue( stepnode, "VersionMD"), 0);
      versionPSC = XMLHandler.getTagValue( stepnode, "VersionPSC");

      checkVersionMD(versionMD, versionPSC);
    }
    catch(Exception e)
    {
      throw new KettleXMLException("PSC0006 - Error reading step information from XML node: "+
      		                       e.getMessage(), e); 
    }
  }
  
  /**
   * Checks if meta data for a step is compatible with this version, if it's not an exception is thrown.
   * 
   * @param versionMD version number of the meta data transformation as given in the repository or XML node
   * @param versionPSC version number of the ProSAPCONN plugin that was active when this meta data was saved
   * @throws KettleException exception if this step is not compatible with this version
   */
  public void checkVersionMD(int versionMD, String versionPSC)
  	throws KettleException
  {
    // Only metadata saved in a newer format is rejected; older or missing versions (0) are
    // accepted.
    if (versionMD > SAPBAPI_META_DATA_COMPATIBILITY_VERSION)
      throw new KettleException("PSC0042 - Transformation was saved by a newer version of ProSAPCONN, please use version: "+versionPSC+" or higher (internal: this VersionMD (BAPI) is "+SAPBAPI_META_DATA_COMPATIBILITY_VERSION+", needed VersionMD (BAPI) is "+versionMD+")");
  }
  
  /**
   * Sets default values
   */
  public void setDefault()
  {
    Sapconn.showDebug("method setDefault is called.");
  }

  /**
  * Read the data from the repository.
  */
  public void readRep(Repository rep, long id_step, ArrayList databases, Hashtable counters) throws KettleException
  {
    Sapconn.showDebug("method readRep is called.");
    this.databasesList = databases;

    try
    {
      setSelectedConnection(rep.getStepAttributeString(id_step, "Connection"));
      setBapiFunctionName(rep.getStepAttributeString(id_step, "BAPIFunctionName"));

      int versionMD = (int)rep.getStepAttributeInteger(id_step, "VersionMD");
      String versionPSC = rep.getStepAttributeString(id_step, "VersionPSC");

      checkVersionMD(versionMD, versionPSC);
    }
    catch(KettleDatabaseException dbe)
    {
      throw new KettleException("PSC0007 - Error reading step information from the repository, id_step: "+
                                id_step+": "+
                                dbe.getMessage(), dbe);
    }
    catch(Exception e)
    {
      throw new KettleException("PSC0007 - Error reading step information from the repository, id_step: "+
                                id_step+": "+
                                e.getMessage(), e);
    }
  }

  /**
   * Save the data to the repository.
   */

  public void saveRep(Repository rep, long id_transformation, long id_step ) throws KettleException
  {
    Sapconn.showDebug("method saveRep is called.");
    try
    {
      rep.saveStepAttribute(id_transformation,  id_step, "VersionPSC", SAPBAPI_KETTLE_VERSION);
      // The version number is saved as a double; readRep reads it back as an integer attribute.
      rep.saveStepAttribute(id_transformation,  id_step, "VersionMD", (double)SAPBAPI_META_DATA_COMPATIBILITY_VERSION);

      rep.saveStepAttribute(id_transformation, id_step, "Connection", getSelectedConnectionOrDialogConnection());
      rep.saveStepAttribute(id_transformation, id_step, "BAPIFunctionName", getBapiFunctionName());
    }
    catch(KettleDatabaseException dbe)
    {
      throw new KettleException("PSC0008 - Error saving step information to the repository, id_step: "+
                                id_step+": "+
                                dbe.getMessage(), dbe);
    }
    catch(Exception e)
    {
      throw new KettleException("PSC0008 - Error saving step information to the repository, id_step: "+
                                id_step+": "+
                                e.getMessage(), e);
    }
  }
  
  /**
   * Checks the settings of this step and puts the findings in a remarks List.
   * @param remarks The list to put the remarks in
   * @param stepMeta The stepMeta to help checking
   */
  public void check(ArrayList remarks, StepMeta stepMeta, Row prev, String input[], String output[], Row info)
  {
    Sapconn.showDebug("method check is called.");
    
    CheckResult cr;
    
    // The import parameters come from the first row of the step BAPI_IN (SapBAPIWork.setBAPIinput);
    // without that hop the step fails.
    boolean bapiIn = false;
    for (int i = 0; i < input.length; i++)
      if (input[i].equals("BAPI_IN")) bapiIn = true;
    if (bapiIn)
      cr = new CheckResult(CheckResult.TYPE_RESULT_OK, "Step is receiving the import parameters from step BAPI_IN", stepMeta);
    else
      cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR, "PSC0025 - Step is NOT receiving a row from a step named BAPI_IN.", stepMeta);
    remarks.add(cr);
  }
  
  /**
   * Plug in the UI (StepDialogInterface)
   * @param shell The parent shell to plug into
   * @param meta The metadata to store the information into
   * @param transMeta Matadata of the parent transformation
   * @param name The name of this step
   * @return The StepDialogInterface for this step
   */
  public StepDialogInterface getDialog(Shell shell, StepMetaInterface meta, TransMeta transMeta, String name)
  {
    Sapconn.showDebug("method getDialog is called.");
    return new SapBAPIDialog(shell, meta, transMeta, name);
  }
  
  /**
   * Get's the processor for this step
   * @param stepMeta Step info
   * @param stepDataInterface Data info
   * @param cnr Step copy info
   * @param transMeta The transformation meta-data
   * @param disp The transformation text area display
   * @return The StepInterface for this step that processes the data
   */
  public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta transMeta, Trans disp)
  {
    Sapconn.showDebug("method getStep is called.");
    return new SapBAPIWork(stepMeta, stepDataInterface, cnr, transMeta, disp);
  }
  
  /**
   * Get the data structure for this step
   * @return The StepDataInterface for this step
   */
  public StepDataInterface getStepData()
  {
    Sapconn.showDebug("method getStepData is called.");
    return new SapBAPIData();
  }

  public void setSelectedConnection(String connection)
  {
    this.selectedConnection = connection;
  }

  /**
   * The dialog choice wins whenever it is non-empty; it must not be null, because its length is
   * read without a check.
   */
  public String getSelectedConnectionOrDialogConnection()
  {
	if (selectedConnectionInDialog.length() > 0)
	  return selectedConnectionInDialog;
	else
	  return selectedConnection;
  }
  public ArrayList getFieldsList()
  {
    return fieldsList;
  }
  
  public void setDatabasesList(ArrayList list)
  {
    databasesList = list;
  }

  
  /**
   * This method is called from the Dialog if connection name has changed. The connection that was read from the
   * Repository or loaded via XML is kept separately; a connection selected in the Dialog takes precedence. 
   * @param connection currently selected in dialog
   */
  public void setSelectedConnectionInDialog(String connection)
  {
    this.selectedConnectionInDialog = connection;
  }

  /**
   * @return the BAPIFunctionName
   */
  public String getBapiFunctionName() 
  {
    return bapiFunctionName;
  }

  /**
   * @param functionName the BAPIFunctionName to set
   */
  public void setBapiFunctionName(String functionName) 
  {
    this.bapiFunctionName = functionName;
  }
}
