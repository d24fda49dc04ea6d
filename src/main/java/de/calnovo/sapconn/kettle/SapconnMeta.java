/*
 * Holds the settings of a Kettle step that reads an SAP table, and turns SAP field metadata and
 * row values into Kettle rows. Settings come in through loadXML or readRep, which the constructors
 * call, and go out through getXML or saveRep under the same tag names. Every SAP call first
 * resolves the chosen connection name against databasesList into a Connection, which Sapconn then
 * opens; so databasesList must be set before any field lookup, table search or key lookup.
 * setOptionClause parses bracketed lookup placeholders, and check() uses them to decide whether
 * the step may receive rows from a previous step.
 */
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

import de.calnovo.sapconn.Connection;
import de.calnovo.sapconn.Sapconn;
import de.calnovo.sapconn.TableMetaData;
import de.calnovo.sapconn.TableMetaExtra;
import de.calnovo.sapconn.TableRead;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;

import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

public class SapconnMeta extends BaseStepMeta implements StepMetaInterface
{	
	/**
	 * Must equal Sapconn.SAPCONN_KERNEL_VERSION, or every constructor throws through
	 * checkCorrectVersion. It is also written out as VersionPSC by getXML and saveRep.
	 */
	public static final String SAPCONN_KETTLE_VERSION = "2.3.0";
	
	/**
	 * checkVersionMD rejects any saved step whose stored VersionMD is larger than this value.
	 */
	public static final int SAPCONN_META_DATA_COMPATIBILITY_VERSION = 1;  //Incremented when MetaData is changed
		
	/**
	 * Initial field values, and the fallbacks loadXML uses when the SkipRows, MaxRows or BlockSize
	 * tag is missing or not a number.
	 */
	public static final int DEFAULT_SKIP_ROWS = 0;
	
	public static final int DEFAULT_MAX_ROWS = 0;

	public static final int DEFAULT_BLOCK_SIZE = 1000;
	
	/**
	 * DatabaseMeta entries searched by name in getConnectionProperties, which throws PSC0011 while
	 * this is null. It is set by loadXML, readRep, the constructors and setDatabasesList.
	 */
	private ArrayList databasesList = null;
	
	/**
	 * Trimmed, upper-cased names split from selectedFields. The convert methods treat null and
	 * empty alike, as "take every field".
	 */
	private ArrayList fieldsList = null;

	/**
	 * Wins over selectedConnection whenever it is non-empty. It must stay non-null, because
	 * getSelectedConnectionOrDialogConnection calls length() on it.
	 */
	private String selectedConnectionInDialog = "";
	
	private String selectedConnection = "";
	
	private String tablename = "";
	
	/**
	 * Raw comma-separated text as loaded or saved. fieldsList is the parsed form.
	 */
	private String selectedFields = "";
	
	/**
	 * Where-clause text that may hold [name|default] placeholders. These are parsed into
	 * lookupFields.
	 */
	private String optionClause = "";
	
	private int skipRows = DEFAULT_SKIP_ROWS;
	
	private int maxRows = DEFAULT_MAX_ROWS;

	private int blockSize = DEFAULT_BLOCK_SIZE;
	
	private boolean outerJoin = false;
	
	private boolean dateAsString = false;
	
	/**
	 * This and previousLookupSourceRow are only stored and returned here, for callers to use.
	 */
	private boolean joinActive = false;
	
	private Row previousLookupSourceRow = null;
	
	/**
	 * Each entry is a String[3]: [0] is the upper-cased name before '|', [1] is the upper-cased
	 * default after '|' with single quotes removed, and [2] is the placeholder as written,
	 * brackets included. The field stays null until setOptionClause receives non-null text.
	 */
	private ArrayList lookupFields = null;

	/**
	 * Constructor
	 **/
	public SapconnMeta() throws KettleException
	{
		super();
		Sapconn.showDebug("constructor SapconnMeta() is called.");
		// The version check runs before anything else, so a kernel mismatch stops construction
		// with a RuntimeException.
		checkCorrectVersion();
	}

	/**
	 * Constructor
	 **/
	public SapconnMeta(Node stepnode, ArrayList databases, Hashtable counters) throws KettleException
	{
		super();
		Sapconn.showDebug("constructor SapconnMeta(Node stepnode, ArrayList databases, Hashtable counters) is called.");
		checkCorrectVersion();
		// loadXML may throw on a malformed option clause or a too-new VersionMD. In that case the
		// object is never handed out.
		loadXML(stepnode, databases, counters);
		this.databasesList = databases;
	}

	/**
	 * Constructor
	 **/
	public SapconnMeta(Repository rep, long id_step, ArrayList databases, Hashtable counters) throws KettleException
	{
		super();
		Sapconn.showDebug("constructor SapconnMeta(Repository rep, long id_step, ArrayList databases, Hashtable counters) is called.");
		checkCorrectVersion();
		readRep(rep, id_step, databases, counters);
		this.databasesList = databases;
	}

	private void checkCorrectVersion() {
		// Compares the two version strings exactly; any difference throws PSC0010.
		if (!Sapconn.SAPCONN_KERNEL_VERSION.equals(SapconnMeta.SAPCONN_KETTLE_VERSION)) {
			throw new RuntimeException("PSC0010 - Wrong SAPCONN_KERNEL_VERSION: " + Sapconn.SAPCONN_KERNEL_VERSION + ", SAPCONN_KETTLE_VERSION: " + SapconnMeta.SAPCONN_KETTLE_VERSION);
		}
	}
	
	/*
	* method getConnectionProperties
	* @param Connection con
	* @return boolean
	*/
	private boolean getConnectionProperties(Connection con) {
		// Fills con from the DatabaseMeta whose name equals the chosen connection. It returns
		// false when no name matches, and each caller turns false into a PSC0009 exception. A
		// blank name throws PSC0016 before the search starts.
		Sapconn.showDebug("method getConnectionProperties is called.");
		boolean rv = false;
		DatabaseMeta dbm = null;
		if (this.databasesList != null) {
			String selConnection = this.getSelectedConnectionOrDialogConnection();
			if (selConnection == null || selConnection.trim().length() == 0) {
				throw new RuntimeException("PSC0016 - Please select a valid SAP connection.");
			}
			// The whole list is scanned without breaking out, so if two entries share a name, the
			// later one is used.
			for(int i=0;i<this.databasesList.size();i++)
			{
				if ( ((DatabaseMeta)this.databasesList.get(i)).getName().equals(selConnection) ) {
					dbm = ((DatabaseMeta)this.databasesList.get(i));
				}
			}
		} else {
			throw new RuntimeException("PSC0011 - Internal error: databasesList is null.");
		}
		if (dbm != null) {
			//Debug aus-/einschalten
			if (dbm.getAttributes().getProperty("Debug","").equalsIgnoreCase("TRUE")) {
				Sapconn.setDebug(true);
				Sapconn.showDebug("method getConnectionProperties is called: debugging is activated until program ends.");
			}
			//Parameter uebertragen			
			con.setClientSapClient(dbm.getAttributes().getProperty("SAPClient","000"));
			// Username, password and host come straight from DatabaseMeta. Client, language and
			// system number come from attributes, falling back to "000", "EN" and "00" when an
			// attribute is absent.
			con.setClientUserID(dbm.getUsername());
			con.setClientPassword(dbm.getPassword());
			con.setClientLanguage(dbm.getAttributes().getProperty("SAPLanguage","EN"));
			con.setClientHostIP(dbm.getHostname());
			con.setClientSystemNumber(dbm.getAttributes().getProperty("SAPSystemNumber","00"));
			Sapconn.showDebug(new StringBuffer("method getConnectionProperties is called, HOSTIP: ").append(con.getClientHostIP()).toString());
			rv = true;
		}
		return rv;
	}
	
	/*
	* method getConnection
	* @return Connection
	*/
	public Connection getConnection() {
		// Builds the login data first. It then replaces con with the object returned by
		// Sapconn.open, so the result is whatever open returns for those credentials.
		Sapconn.showDebug("method getConnection is called.");
		Connection con = new Connection();
		if (getConnectionProperties(con)) {
			Sapconn sc = Sapconn.getInstance();
			con = sc.open(con.getClientSapClient(), con.getClientUserID(), con.getClientPassword(), con.getClientLanguage(), con.getClientHostIP(), con.getClientSystemNumber());
		} else {
			throw new RuntimeException(new StringBuffer("PSC0009 - Error getting connection properties for connection: ").append(this.getSelectedConnectionOrDialogConnection()).toString());
		}
		return con;
	}		
	
	public Row convertSAPtoKettle(Row row, TableMetaData imd, String origin, ArrayList _fieldsList)
	{
		// Adds metadata-only Values, with no data, to the passed row and returns that same row. A
		// field is kept when _fieldsList is null or empty, or contains the SAP name exactly. Since
		// setSelectedFields upper-cases names, a selection matches only upper-case SAP names.
		int fc = imd.getFieldCount();
		for( int i=0;i<fc;i++ ) {
	    	String fieldName = imd.getName(i);
	    	int length = imd.getLength(i);
	    	int decimals = imd.getDecimals(i);
			//Only relevant fields
			if (_fieldsList == null || (_fieldsList != null && _fieldsList.isEmpty()) || (_fieldsList != null && _fieldsList.contains(fieldName))) {
		    	// ftype is the numeric SAP field type code delivered by TableMetaData
		    	int ftype = imd.getType(i);
		    	String ftypeDescription = imd.getTypeAsString(i);
		    	// Maps the SAP type code to a Kettle type. CHAR, STRING, XSTRING, NUM, BYTE and
		    	// unknown codes become String. FLOAT becomes Number with its length cleared. BCD
		    	// becomes BigNumber with its length doubled and capped: 8 becomes 16, while 20
		    	// becomes 40 and is capped to 31. DATE and TIME follow the instance flag
		    	// dateAsString.
		    	int vtype = Value.VALUE_TYPE_STRING;
		    	if (ftype == JCO.TYPE_CHAR || ftype == JCO.TYPE_STRING || ftype == JCO.TYPE_XSTRING) {
		     		vtype = Value.VALUE_TYPE_STRING;
		     	} else if (ftype == JCO.TYPE_FLOAT) {
		    		vtype = Value.VALUE_TYPE_NUMBER;
		    		length = 0;
		    		decimals = 0;
				} else if (ftype == JCO.TYPE_BCD) {
					vtype = Value.VALUE_TYPE_BIGNUMBER;
					length = length*2;
					if (length > 31) {
						length = 31;
					}
				} else if (ftype == JCO.TYPE_NUM) {
					vtype = Value.VALUE_TYPE_STRING;
				} else if (ftype == JCO.TYPE_DATE) {
					if (isDateAsString()) {
						vtype = Value.VALUE_TYPE_STRING;
					} else {
						vtype = Value.VALUE_TYPE_DATE;
					}
				} else if (ftype == JCO.TYPE_TIME) {
					if (isDateAsString()) {
						vtype = Value.VALUE_TYPE_STRING;
					} else {
						vtype = Value.VALUE_TYPE_DATE;
					}
			    } else if (ftype == JCO.TYPE_BYTE) {
					vtype = Value.VALUE_TYPE_STRING;
					// BYTE lengths are doubled, so a length of 4 is reported as 8.
					length = length*2;
				} else if (ftype == JCO.TYPE_INT || ftype == JCO.TYPE_INT1 || ftype == JCO.TYPE_INT2) {
					// Integer types get fixed lengths no matter what TableMetaData reports: INT2
					// gets 5, INT gets 10, and INT1 gets 3.
					vtype = Value.VALUE_TYPE_INTEGER;
					if (ftype == JCO.TYPE_INT2) {
						length = 5;
					} else if (ftype == JCO.TYPE_INT) {
						length = 10;
					} else {
						length = 3;
					}
		    	} else {
					vtype = Value.VALUE_TYPE_STRING;
		    	}
		    	
		    	Value field = new Value(fieldName, vtype);
		    	
		    	// A length of zero or less leaves the Value's own default length. FLOAT always
		    	// takes this path, because its length was reset to 0.
		    	if (length>0) {
	   				field.setLength(length, decimals);
		    	}
		    	
		    	// The origin text reads "description [SAP type/Kettle type]", using the
		    	// description from TableMetaData.
		    	field.setOrigin( new StringBuffer(String.valueOf(imd.getDescription(i))).append(" [").append(ftypeDescription).append("/").append(Value.getTypeDesc(vtype)).append("]").toString() );
	   			row.addValue(field);
			}
		}
		return row;
	}

	public static final Row convertSAPtoKettleValues(TableRead saptable, TableMetaData imd, ArrayList _fieldsList, boolean useDateAsString)
	{
		// Unlike convertSAPtoKettle, this builds a new Row holding real values from the current
		// saptable record. It takes the date handling as a parameter instead of reading an
		// instance flag, since it is static. Field selection and length rules are the same as in
		// the metadata version.
		Row row = new Row();
		int fc = imd.getFieldCount();
		LogWriter log = LogWriter.getInstance();
		// Checked once per row, so the header line and the per-field lines below appear only at
		// row-level logging.
		if ( log.isRowLevel() ) {
			Sapconn.showDebug("Next Row:");
		}
		for( int i=0;i<fc;i++ ) {
			String fieldName = imd.getName(i);
	    	int length = imd.getLength(i);
	    	int decimals = imd.getDecimals(i);
			//Only relevant fields
			if (_fieldsList == null || (_fieldsList != null && _fieldsList.isEmpty()) || (_fieldsList != null && _fieldsList.contains(fieldName))) {
		    	// ftype is the numeric SAP field type code delivered by TableMetaData
		    	int ftype = imd.getType(i);
		    	String ftypeDescription = imd.getTypeAsString(i);
		    	int vtype = Value.VALUE_TYPE_STRING;
		    	// Each Value starts as String and gets its final type only after its value is set.
		    	// If saptable is null or empty, no branch runs, so the field stays an empty String
		    	// that still carries the metadata length.
		    	Value field = new Value(fieldName, vtype);			
	    		if (saptable != null && !saptable.isEmpty() ) {
			    	if (ftype == JCO.TYPE_CHAR || ftype == JCO.TYPE_STRING || ftype == JCO.TYPE_XSTRING) {
			     		vtype = Value.VALUE_TYPE_STRING;
			     		field.setValue( saptable.getString(i) );
			     	} else if (ftype == JCO.TYPE_FLOAT) {
			    		vtype = Value.VALUE_TYPE_NUMBER;
						// With zero decimals, the value is first read as a long. Any exception
						// falls back to a double, and either way the field is typed Number.
						if (imd.getDecimals(i) == 0) {
							//Handelt es sich um Integer -> einfach probieren
							try {
								field.setValue( saptable.getLong(i) );								
							} catch (Exception e) {
								field.setValue( saptable.getDouble(i) );
							}
			     		} else {
				     		field.setValue( saptable.getDouble(i) );
			     		}
			    		length = 0;
			    		decimals = 0;
					} else if (ftype == JCO.TYPE_BCD) {
						vtype = Value.VALUE_TYPE_BIGNUMBER;
						field.setValue( saptable.getBigDecimal(i) );
						length = length*2;
						if (length > 31) {
							length = 31;
						}
					} else if (ftype == JCO.TYPE_NUM) {
						vtype = Value.VALUE_TYPE_STRING;
						field.setValue( saptable.getString(i) );
					} else if (ftype == JCO.TYPE_DATE) {
						if (useDateAsString) {
							// Strips '-', '.' and ':' from the text form, so a separated value
							// such as 12:30:45 becomes 123045.
							String tmpDate = saptable.getString(i);
							tmpDate = Sapconn.replaceCaseInsensitive(tmpDate, "-","");
							tmpDate = Sapconn.replaceCaseInsensitive(tmpDate, ".","");
							tmpDate = Sapconn.replaceCaseInsensitive(tmpDate, ":","");
							vtype = Value.VALUE_TYPE_STRING;
							field.setValue( tmpDate );
						} else {
							vtype = Value.VALUE_TYPE_DATE;
							field.setValue( saptable.getDate(i) );
						}
					} else if (ftype == JCO.TYPE_TIME) {
						if (useDateAsString) {
							String tmpTime = saptable.getString(i);
							tmpTime = Sapconn.replaceCaseInsensitive(tmpTime, "-","");
							tmpTime = Sapconn.replaceCaseInsensitive(tmpTime, ".","");
							tmpTime = Sapconn.replaceCaseInsensitive(tmpTime, ":","");
							vtype = Value.VALUE_TYPE_STRING;
							field.setValue( tmpTime );
						} else {
							vtype = Value.VALUE_TYPE_DATE;
							field.setValue( saptable.getTime(i) );
			    		}			
				    } else if (ftype == JCO.TYPE_BYTE) {
						vtype = Value.VALUE_TYPE_STRING;
						length = length*2;
						field.setValue( saptable.getString(i) );
					} else if (ftype == JCO.TYPE_INT || ftype == JCO.TYPE_INT1 || ftype == JCO.TYPE_INT2) {
						vtype = Value.VALUE_TYPE_INTEGER;
						// All three integer widths are read through getLong and given fixed
						// lengths of 5, 10 or 3, as in convertSAPtoKettle.
						field.setValue( saptable.getLong(i) );
						if (ftype == JCO.TYPE_INT2) {
							length = 5;
						} else if (ftype == JCO.TYPE_INT) {
							length = 10;
						} else {
							length = 3;
						}
			    	} else {
						vtype = Value.VALUE_TYPE_STRING;
						field.setValue( saptable.getString(i) );
			    	}
		     	}
		    				    		    	
				if ( log.isRowLevel() ) {
					Sapconn.showDebug(new StringBuffer().append("     KettleValue: ").append(fieldName).append(" [").append(ftypeDescription).append("/").append(Value.getTypeDesc(vtype)).append("] -->").append(field.getString()).append("<--").toString());
				}
				
		     	// vtype is applied here, once the branch has chosen it. This is why the logged
		     	// type and the final type always agree.
		     	field.setType(vtype);
				
		     	if (length>0) {
	   				field.setLength(length, decimals);
		     	}

		     	field.setOrigin( new StringBuffer(String.valueOf(imd.getDescription(i))).append(" [").append(ftypeDescription).append("/").append(Value.getTypeDesc(vtype)).append("]").toString() );
					
	   			row.addValue(field);
			}
		}
		return row;
	}	
	
	public Row getFields(Row r, String name, Row info)
	{	
		// Limits the result to the names in fieldsList. A null or empty list returns every column
		// of the table.
		return getFieldsForTableAndSelectedFields(r, name, info, this.getTablename(), this.getFieldsList());
	}

	/**
	 * Use this method to load all fields from the table, irrelevant of the selected fields.
	 * getFields returns only the previously selected ones.
	 */
	public Row getAllFields(Row r, String name, Row info, String table)
	{
		// Passes null as the selection, so each column of the given table is returned whatever
		// selectedFields holds.
		return getFieldsForTableAndSelectedFields(r, name, info, table, null);
	}

	/**
	 * Use this method to load the fields for the given table
	 * after obtaining all fields SAP returns, only the given fields passed as parameter _fieldsList are returned (if they are contained in the SAP table)
	 */
	public Row getFieldsForTableAndSelectedFields(Row r, String name, Row info, String table, ArrayList _fieldsList)
	{
		Sapconn.showDebug(new StringBuffer("method getFieldsForTableAndSelectedFields is called for table: ").append(table).toString() );
		Connection con = new Connection();
		if (getConnectionProperties(con)) {		
			DBCache dbcache = DBCache.getInstance();
			// The cache key joins client, host, system number and table, with the host as the
			// entry's first part. Two SAP systems with the same host and system number but
			// different clients therefore get separate entries.
			String lookupString = new StringBuffer(String.valueOf(con.getClientSapClient())).append(", ")
												.append(con.getClientHostIP()).append(", ")
												.append(con.getClientSystemNumber()).append(", ")
												.append(table).toString();
			DBCacheEntry entry = new DBCacheEntry(con.getClientHostIP(), lookupString);
			dbcache.get(entry);
			Row row = r;
			Sapconn sc = null;
			TableMetaData imd = null;
			try {
				sc = Sapconn.getInstance();
				con = sc.open(con.getClientSapClient(), con.getClientUserID(), con.getClientPassword(), con.getClientLanguage(), con.getClientHostIP(), con.getClientSystemNumber());
				// A null from open or from createTableMetaData skips the conversion. The check
				// after the try then turns that into an exception built from Sapconn's last error.
				if (con != null) {
					imd = sc.createTableMetaData(con, table);
					if (imd != null) {
						row = convertSAPtoKettle(r, imd, name, _fieldsList);
					}
				}
			} catch (RuntimeException e) {
				// Rewraps with the same message, so callers see the original cause chained
				// underneath.
				throw new RuntimeException(e.getMessage(), e);
			}
			if (con != null && imd != null) {
				// The cache is written only after metadata was obtained and converted.
				dbcache.put(entry, row);
			} else {
				throw new RuntimeException(Sapconn.getLastErrorDescription(), Sapconn.getLastException());
			}
			return row;
		} else {
			throw new RuntimeException(new StringBuffer("PSC0009 - Error getting connection properties for connection: ").append(this.getSelectedConnectionOrDialogConnection()).toString());
		}
	}

	/**
	 * method findTablesByTableName
	 * @param String 	table						pattern of SAP table
	 * @param String 	language (en/de)			language definition for description  	
	 * @return TreeMap findResult 					result contains: key=table/value=description
	 */
	public TreeMap findTablesByTableName(String table, String language, int limit) {
		Sapconn.showDebug("method findTablesByTableName is called");
		// getConnection throws PSC0009 rather than returning null when no connection name matches.
		// The null branch is reached only if Sapconn.open returns null.
		Connection con = getConnection();
		TreeMap tm = null;
		if (con != null) {
			// Per the javadoc, the returned map is keyed by table name with the description as
			// value, so TreeMap orders the results by table name.
			tm = TableMetaExtra.findTablesByTableName(con, table, language, limit);
		} else {
			throw new RuntimeException(Sapconn.getLastException());
		}
		return tm;
	}

	/**
	 * method findTablesByDescription
	 * @param String 	description			pattern of the table description
	 * @param String 	language (en/de)	language definition  	
	 * @return TreeMap findResult 				result contains: key=table/value=description
	 */
	public TreeMap findTablesByDescription(String description, String language, int limit) {
		Sapconn.showDebug("method findTablesByDescription is called");
		Connection con = getConnection();
		TreeMap tm = null;
		if (con != null) {
			tm = TableMetaExtra.findTablesByDescription(con, description, language, limit);
		} else {
			throw new RuntimeException(Sapconn.getLastException());
		}			
		return tm;
	}	
	
	/**
	 * method findTablesByFields
	 * @param String 	fields				field names to search for (separator: ",", accepts also wildcards) 
	 * @return TreeMap findResult 			result contains: key=table/value=description
	 */
	public TreeMap findTablesByFields(String fields, int limit) {
		Sapconn.showDebug("method findTablesByFields is called");
		// Per the javadoc, fields is a comma-separated list that may contain wildcards. It is
		// passed on unchanged, as in findTablesByKeys and findTablesByForeignKeys.
		Connection con = getConnection();
		TreeMap tm = null;
		if (con != null) {
			tm = TableMetaExtra.findTablesByFields(con, fields, limit);
		} else {
			throw new RuntimeException(Sapconn.getLastException());
		}
		return tm;
	}	
	
	/**
	 * method findTablesByKeys
	 * @param String 	fields				key field names to search for (separator: ",", accepts also wildcards)
	 * @return TreeMap findResult 			result contains: key=table/value=description
	 */
	public TreeMap findTablesByKeys(String fields, int limit) {
		Sapconn.showDebug("method findTablesByKeys is called");
		Connection con = getConnection();
		TreeMap tm = null;
		if (con != null) {
			tm = TableMetaExtra.findTablesByKeys(con, fields, limit);
		} else {
			throw new RuntimeException(Sapconn.getLastException());
		}
		return tm;
	}	
	
	/**
	 * method findTablesByForeignKeys
	 * @param String 	fields				foreign key field names to search for (separator: ",", accepts also wildcards)
	 * @return TreeMap findResult 			result contains: key=table/value=description 
	 */
	public TreeMap findTablesByForeignKeys(String fields, int limit) {
		Sapconn.showDebug("method findTablesByForeignKeys is called");
		Connection con = getConnection();
		TreeMap tm = null;
		if (con != null) {
			tm = TableMetaExtra.findTablesByForeignKeys(con, fields, limit);
		} else {
			throw new RuntimeException(Sapconn.getLastException());
		}
		return tm;
	}	
	
	/**
	 * method findTablesByFieldChecktableCombination
	 * @param String 	checkTable							checktable of SAP tables to search for
	 * @param String 	fieldName							field name to search for
	 * @return TreeMap findResult 							result contains: key=table/value=description, null if no connection
	 */	
	public TreeMap findTablesByFieldChecktableCombination(String checkTable, String fieldName, int limit) {
		Sapconn.showDebug("method findFieldChecktableCombination is called");
		// Unlike the other finders, a null connection here yields a null result instead of an
		// exception, so callers must check for null.
		Connection con = getConnection();
		TreeMap tm = null;
		if (con != null) {
			tm = TableMetaExtra.findTablesByFieldChecktableCombination(con, checkTable, fieldName, limit);
		}
		return tm;
	}
	
	public HashMap getKeyFields(String table)
	{
		Sapconn.showDebug("method getKeyFields is called");
		// Follows the same open-then-query steps as getFieldsForTableAndSelectedFields, but
		// without the cache. A null from open or from the key lookup throws with Sapconn's last
		// error.
		Connection con = new Connection();
		if (getConnectionProperties(con)) {		
			HashMap rv = null;
			Sapconn sc = null;
			try {
				sc = Sapconn.getInstance();
				con = sc.open(con.getClientSapClient(), con.getClientUserID(), con.getClientPassword(), con.getClientLanguage(), con.getClientHostIP(), con.getClientSystemNumber());
				if (con != null) {
					rv = sc.getTableMetaKeyFields(con, table);
				}
			} catch (RuntimeException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			if (con != null && rv != null) {
				return rv;
			} else {
				throw new RuntimeException(Sapconn.getLastErrorDescription(), Sapconn.getLastException());
			}
		} else {
			throw new RuntimeException( new StringBuffer("PSC0009 - Error getting connection properties for connection: ").append(this.getSelectedConnectionOrDialogConnection()).toString());
		}
	}

	/**
	 * Returns a clone of the SapconnMeta-object
	 */
	public Object clone()
	{
		Sapconn.showDebug("method clone is called.");
		// Delegates entirely to BaseStepMeta.clone. This method adds no copying of its own for the
		// lists and Row held in fields.
		Object retval = super.clone();
		return retval;
	}
	
	public String getXML()
	{
		Sapconn.showDebug("method getXML is called.");
		// Tag names here must match those read in loadXML. The connection written is the dialog
		// choice when one is set, so a dialog selection is saved as Connection.
		String retval = "";
		
		retval+="    "+XMLHandler.addTagValue("VersionPSC", SAPCONN_KETTLE_VERSION);
		retval+="    "+XMLHandler.addTagValue("VersionMD", SAPCONN_META_DATA_COMPATIBILITY_VERSION);
		retval+="    "+XMLHandler.addTagValue("Connection", getSelectedConnectionOrDialogConnection());
		retval+="    "+XMLHandler.addTagValue("Tablename", getTablename());
		retval+="    "+XMLHandler.addTagValue("Field", getSelectedFields());
		retval+="    "+XMLHandler.addTagValue("OptionClause", getOptionClause());
		retval+="    "+XMLHandler.addTagValue("SkipRows", getSkipRows());
		retval+="    "+XMLHandler.addTagValue("MaxRows", getMaxRows());
		retval+="    "+XMLHandler.addTagValue("BlockSize", getBlockSize());
		retval+="    "+XMLHandler.addTagValue("OuterJoin", isOuterJoin());
		retval+="    "+XMLHandler.addTagValue("DateAsString", isDateAsString());
		return retval;
	}

	public void loadXML(Node stepnode, ArrayList databases, Hashtable counters) throws KettleXMLException
	{
		Sapconn.showDebug("method loadXML is called.");
		// databasesList is set before parsing, so it is in place even if parsing throws.
		this.databasesList = databases;
		try
		{
			setSelectedConnection( XMLHandler.getTagValue(stepnode, "Connection") );
			setTablename( XMLHandler.getTagValue(stepnode, "Tablename") );
			setSelectedFields( XMLHandler.getTagValue(stepnode, "Field") );
			// setOptionClause throws on an unbalanced quote or bracket; the catch below rewraps
			// that as PSC0006.
			setOptionClause( XMLHandler.getTagValue(stepnode, "OptionClause") );
			setSkipRows( Const.toInt(XMLHandler.getTagValue(stepnode, "SkipRows"), DEFAULT_SKIP_ROWS) );
			setMaxRows( Const.toInt(XMLHandler.getTagValue(stepnode, "MaxRows"), DEFAULT_MAX_ROWS) );
			setBlockSize( Const.toInt(XMLHandler.getTagValue(stepnode, "BlockSize"), DEFAULT_BLOCK_SIZE) );
			// Only "Y" in any case counts as true; a missing tag or any other text gives false.
			setOuterJoin( "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "OuterJoin")) );
			setDateAsString( "Y".equalsIgnoreCase(XMLHandler.getTagValue(stepnode, "DateAsString")) );
			// A missing VersionMD reads as 0 and always passes. The check runs after all settings
			// are applied, so a rejected step has already changed this object.
			int versionMD = Const.toInt(XMLHandler.getTagValue(stepnode, "VersionMD"), 0);
			String versionPSC = XMLHandler.getTagValue(stepnode, "VersionPSC");
			checkVersionMD(versionMD, versionPSC);
		}
		catch(Exception e)
		{
			throw new KettleXMLException(new StringBuffer("PSC0006 - Error reading step information from XML node: ").append(e.getMessage()).toString(), e);
		}
	}

	public void checkVersionMD(int versionMD, String versionPSC)
	throws KettleException {
	    // A saved VersionMD of 2 against the current 1 throws. Values of 0 or 1 pass.
	    if (versionMD > SAPCONN_META_DATA_COMPATIBILITY_VERSION) {
			throw new KettleException(new StringBuffer("PSC0042 - Transformation was saved by a newer version of ProSAPCONN, please use version: ")
			  .append(versionPSC).append(" or higher (internal: this VersionMD is ").append(SAPCONN_META_DATA_COMPATIBILITY_VERSION)
			  .append(", needed VersionMD is ").append(versionMD).append(")").toString());
	    }
	}

	public void setDefault()
	{
		// Only logs. Defaults come from the field initializers and the DEFAULT_ constants.
		Sapconn.showDebug("method setDefault is called.");
	}
	
	public void readRep(Repository rep, long id_step, ArrayList databases, Hashtable counters) throws KettleException
	{
		Sapconn.showDebug("method readRep is called.");
		this.databasesList = databases;
		try
		{
			setSelectedConnection( rep.getStepAttributeString(id_step, "Connection") );
			setTablename( rep.getStepAttributeString(id_step, "Tablename") );
			setSelectedFields( rep.getStepAttributeString(id_step, "Field") );
			setOptionClause( rep.getStepAttributeString(id_step, "OptionClause") );
			// Repository integers are longs and are narrowed to int. Unlike loadXML, no DEFAULT_
			// fallbacks are applied here.
			setSkipRows( (int)rep.getStepAttributeInteger(id_step, "SkipRows") );
			setMaxRows( (int)rep.getStepAttributeInteger(id_step, "MaxRows") );
			setBlockSize( (int)rep.getStepAttributeInteger(id_step, "BlockSize") );
			setOuterJoin( rep.getStepAttributeBoolean(id_step, "OuterJoin") );
			setDateAsString( rep.getStepAttributeBoolean(id_step, "DateAsString") );
			int versionMD = (int)rep.getStepAttributeInteger(id_step, "VersionMD");
			String versionPSC = rep.getStepAttributeString(id_step, "VersionPSC");
			checkVersionMD(versionMD, versionPSC);
		}
		catch(KettleDatabaseException dbe)
		{
			throw new KettleException(new StringBuffer("PSC0007 - Error reading step information from the repository, id_step: ").append(id_step).append(": ").append(dbe.getMessage()).toString(), dbe);
		}
		catch(Exception e)
		{
			throw new KettleException(new StringBuffer("PSC0007 - Error reading step information from the repository, id_step: ").append(id_step).append(": ").append(e.getMessage()).toString(), e);
		}
	}

	public void saveRep(Repository rep, long id_transformation, long id_step)
	throws KettleException
	{
		Sapconn.showDebug("method saveRep is called.");
		try
		{
			rep.saveStepAttribute(id_transformation, id_step, "VersionPSC", SAPCONN_KETTLE_VERSION);
			// VersionMD is stored through the double overload, and readRep reads it back as an
			// integer attribute.
			rep.saveStepAttribute(id_transformation, id_step, "VersionMD", (double) SAPCONN_META_DATA_COMPATIBILITY_VERSION);
			// Saves the dialog choice when set, the same rule getXML follows.
			rep.saveStepAttribute(id_transformation, id_step, "Connection", getSelectedConnectionOrDialogConnection());
			rep.saveStepAttribute(id_transformation, id_step, "Tablename", getTablename());
			rep.saveStepAttribute(id_transformation, id_step, "Field", getSelectedFields());
			rep.saveStepAttribute(id_transformation, id_step, "OptionClause", getOptionClause());
			rep.saveStepAttribute(id_transformation, id_step, "SkipRows", getSkipRows());
			rep.saveStepAttribute(id_transformation, id_step, "MaxRows", getMaxRows());
			rep.saveStepAttribute(id_transformation, id_step, "BlockSize", getBlockSize());
			rep.saveStepAttribute(id_transformation, id_step, "OuterJoin", isOuterJoin() );
			rep.saveStepAttribute(id_transformation, id_step, "DateAsString", isDateAsString() );
		}
		catch(KettleDatabaseException dbe)
		{
			throw new KettleException(new StringBuffer("PSC0008 - Error saving step information to the repository, id_step: ").append(id_step).append(": ").append(dbe.getMessage()).toString(), dbe);
		}
		catch(Exception e)
		{
			throw new KettleException(new StringBuffer("PSC0008 - Error saving step information to the repository, id_step: ").append(id_step).append(": ").append(e.getMessage()).toString(), e);
		}
	}
	
	public void check(ArrayList remarks, StepMeta stepMeta, Row prev, String input[], String output[], Row info)
	{		
		Sapconn.showDebug("method check is called.");
	
		/*
		 * Check: 
		 * Joining active and no fields from previous step are defined corresponding the sql-where-clause| 	 
		 */
		ArrayList luf = getLookupFields();
		if( prev == null || prev.size()==0 ) {
			if( luf == null || luf.size()==0) {
				//ok	
				CheckResult cr = new CheckResult(CheckResult.TYPE_RESULT_OK, "Step is input step and is not receiving info from previous one", stepMeta);
				remarks.add(cr);
			} else {
				//not ok
				CheckResult cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR, "PSC0023 - Lookup fields are defined, step is NOT receiving fields from previous one.", stepMeta);
				remarks.add(cr);
			}
		} else {
			if( luf == null || luf.size()==0 ) {
				//not ok
				CheckResult cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR, "PSC0024 - Step is receiving fields from previous one, lookup fields are NOT defined.", stepMeta);
				remarks.add(cr);
			} else {
				//ok
				CheckResult cr = new CheckResult(CheckResult.TYPE_RESULT_OK, "Lookup fields are defined, step is receiving fields from previous one", stepMeta);
				remarks.add(cr);
			}
		}				
	}

	public StepDialogInterface getDialog(Shell shell, StepMetaInterface meta, TransMeta transMeta, String name)
	{
		Sapconn.showDebug("method getDialog is called.");
		// Each factory below hands this step's classes to Kettle: the dialog, the runtime step and
		// its data holder.
		return new SapconnDialog(shell, meta, transMeta, name);
	}

	public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta transMeta, Trans disp)
	{
		Sapconn.showDebug("method getStep is called.");
		return new SapconnWork(stepMeta, stepDataInterface, cnr, transMeta, disp);
	}

	public StepDataInterface getStepData()
	{
		Sapconn.showDebug("method getStepData is called.");
		return new SapconnData();
	}
	
	public void setSelectedConnection(String connection) {
		this.selectedConnection = connection;	}

	public String getSelectedConnectionOrDialogConnection() {
		// A non-empty dialog selection overrides the saved one, so the dialog can switch
		// connections before the settings are saved.
		if (selectedConnectionInDialog.length() > 0) {
			return selectedConnectionInDialog;
		} else {
			return selectedConnection;
		}
	}
	
	public void setTablename(String tablename) {
		this.tablename = tablename;	}

	public String getTablename() {
		return this.tablename;	}
	
	public void setSelectedFields(String fields) {
		// selectedFields keeps the raw text. "matnr, werks" becomes [MATNR, WERKS], while null or
		// "" gives an empty list. "A,,B" keeps an empty middle entry.
		this.selectedFields = fields;
		this.fieldsList = new ArrayList();
		if (fields != null && fields.length()>0) {
			String[] fieldsSplit = fields.split(",");
			for (int i=0; i<fieldsSplit.length; i++) {
				this.fieldsList.add( fieldsSplit[i].trim().toUpperCase() );
			}
		}
	}
	
	public String getSelectedFields() {
	   	return this.selectedFields;	}

	public void setOptionClause(String optionClause) {
		this.optionClause = optionClause;
		// Null text stores null but leaves lookupFields as it was before.
		if (optionClause != null) {
			//Approach:
			// - where-clause is stored as 'fields' (the format could be: A-B=C, A-B=C.D, ....)
    		// - the fields are stored to this.lookupFields
			//Examples: A-B=C, A-B=C.D, A-B='Kurs' etc.
			this.lookupFields = new ArrayList();
			// Single-character scan. A quote outside a placeholder toggles quoted mode, in which
			// everything, brackets included, is ignored. Inside a placeholder quotes do not
			// toggle; they are collected and later removed from the default. Example: [kunnr|'A1']
			// yields {"KUNNR","A1","[kunnr|'A1']"}.
			boolean quotation = false;
			boolean field_be = false;
			boolean defaultSign = false;			
			String[] field = new String[3];
			for (int i=0; i<optionClause.length(); i++) {
				String c = optionClause.substring(i, i+1);
				if (field_be == false && c.equals("\'")) {
					//Quotation mark
					quotation = !quotation;
				}
    		    if (quotation == false) { 
	    			// This is tested before field_be, so a '[' inside an open placeholder restarts
	    			// it and drops what was collected so far.
	    			if (c.equals("[")) {
	    				//Begin of field
	    				field_be = true;
	    				field[0] = new String();
	    				field[1] = new String();
	    				field[2] = new String("[");
	    			} else if (field_be == true) {
		    			if (c.equals("]")) {
		    				//End of field
		    				field_be = false;
		    				// Resetting defaultSign lets the next placeholder start collecting its
		    				// name again.
		    				defaultSign = false;

		    				String[] fieldClone = new String[3];
		    				fieldClone[2] = new StringBuffer(field[2]).append("]").toString();
		    				//replace of '' (Emulation-Exception): fields0 must be cloned because the original pointer ist still used!
		    				fieldClone[1] = Sapconn.replaceCaseInsensitive(field[1], "\'", "").toUpperCase();
		    				fieldClone[0] = field[0].toUpperCase();
		    				this.lookupFields.add(fieldClone);
		    			} else if(c.equals("|")) {
		    				// A second '|' in one placeholder only extends the written form; the
		    				// characters after it still go to the default.
		    				defaultSign = true;
	    					field[2] = new StringBuffer(field[2]).append("|").toString();
	    				} else {
	    					field[2] = new StringBuffer(field[2]).append(c).toString();
	    					if (defaultSign) {
	    						//After |
	    						field[1] = new StringBuffer(field[1]).append(c).toString();
	    					} else {
	    						//Before |
	    						field[0] = new StringBuffer(field[0]).append(c).toString();
	    					}
	    				}
		    		}
    		    }
			}
			//Plausibilitaetscheck
			if (quotation) {
				// These checks run after the scan, so lookupFields has already been replaced and
				// keeps any placeholders closed before the error.
				throw new RuntimeException(new StringBuffer("PSC0020 - Closing 'quotation mark' is missing in the where clause: ").append(optionClause).toString());				
			}
			if (field_be) {
				throw new RuntimeException(new StringBuffer("PSC0021 - Closing [square bracket] is missing in the where clause: ").append(optionClause).toString());				
			}
		}		
	}
	
	public String getOptionClause() {
	   	return this.optionClause;	}
		
	public void setSkipRows(int skipRows)
	{
		this.skipRows = skipRows;
	}

	public int getSkipRows()
	{
		return skipRows;
	}

	public void setMaxRows(int maxRows)
	{
		this.maxRows = maxRows;
	}

	public int getMaxRows()
	{
		return maxRows;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}

	public int getBlockSize()
	{
		return blockSize;
	}
		
	public ArrayList getFieldsList()
	{
		// Null until setSelectedFields runs. The convert methods treat both null and empty as
		// "take every field".
		return this.fieldsList;
	}

	public ArrayList getLookupFields()
	{
	   	// Null until setOptionClause receives non-null text; check() treats that as "no lookup
	   	// fields".
	   	return this.lookupFields;
	}
		
	public void setDatabasesList(ArrayList list) {
		databasesList = list;	}
	
	public void setSelectedConnectionInDialog(String string) {
		selectedConnectionInDialog = string;	}

	public boolean isJoinActive() {
		return joinActive;
	}

	public void setJoinActive(boolean b) {
		joinActive = b;	}

	public Row getPreviousLookupSourceRow() {
		return previousLookupSourceRow;	}

	public void setPreviousLookupSourceRow(Row row) {
		previousLookupSourceRow = row;	}

	public boolean isOuterJoin() {
		return outerJoin;	}

	public void setOuterJoin(boolean b) {
		outerJoin = b;	}

	public boolean isDateAsString() {
		// Read by convertSAPtoKettle for DATE and TIME columns. The static value converter takes
		// the same choice as its useDateAsString argument instead.
		return dateAsString;
	}

	public void setDateAsString(boolean b) {
		dateAsString = b;
	}
	
}
