package de.calnovo.sapconn.kettle;

import be.ibridge.kettle.core.LogWriter;
import be.ibridge.kettle.core.Row;
import be.ibridge.kettle.core.exception.KettleException;
import be.ibridge.kettle.core.value.Value;
import be.ibridge.kettle.trans.Trans;
import be.ibridge.kettle.trans.TransMeta;
import be.ibridge.kettle.trans.step.BaseStep;
import be.ibridge.kettle.trans.step.StepDataInterface;
import be.ibridge.kettle.trans.step.StepInterface;
import be.ibridge.kettle.trans.step.StepMeta;
import be.ibridge.kettle.trans.step.StepMetaInterface;

import de.calnovo.sapconn.Sapconn;

import java.util.ArrayList;

public class SapconnWork extends BaseStep implements StepInterface {
	private SapconnData data;
	private SapconnMeta meta;
	private boolean opened;

	public SapconnWork(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
		this.opened = false;
	}


	/**
	 * The step runs as a small state machine across calls: while a join is active, each call emits
	 * one SAP row for the current lookup row. Once the join ends, the next call fetches a new
	 * lookup row and opens a new query. Returning false ends the step.
	 */
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
		// opened is set only at the end of a successful init, so a failed init never reaches the
		// reads below.
		if (!this.opened)
			return false;

		this.meta = (SapconnMeta) smi;
		this.data = (SapconnData) sdi;

		try {
			// Variablen fuer Where-Clause
			String whereClause = this.meta.getOptionClause();
			int skipRows = this.meta.getSkipRows();
			int maxRows = this.meta.getMaxRows();
			boolean joinStep = false;
			boolean joinStepEnded = false;
			Row lookupSourceRow = null;

			// Join / Lookup durchfuehren
			if (!this.meta.isJoinActive()) {
				ArrayList lookupFields = meta.getLookupFields();
				if (lookupFields != null && lookupFields.size() > 0) {
					// PDI Zeile holen
					try {
						lookupSourceRow = getRow();
						// The row is stored in meta so that later calls can merge it with every
						// SAP row of the same join.
						this.meta.setPreviousLookupSourceRow(lookupSourceRow);
					} catch (Exception e) {
						Sapconn.setLastErrorException("PSC0012 - Table data could not be read: " + e.getMessage(), e);
						logError(Sapconn.getLastErrorDescription());
						setErrors(1);
						stopAll();
						setOutputDone();
						return false;
					} // end catch

					// When the previous step has no more rows, the whole step finishes.
					if (lookupSourceRow == null) {
						// keine (weiteren) Zeilen, aber wenn kein Join, so muss
						// selbst test before = first gemacht
						// werden
						setOutputDone();
						return false;
					} else {
						// Join bzw. Lookup durchführen, ggfs. wird die
						// Verarbeitung beendet
						for (int i = 0; i < lookupFields.size(); i++) {
							// field[0] is the source field name, field[1] is passed to getString
							// together with it, and field[2] is the placeholder replaced in the
							// where clause.
							String[] field = (String[]) lookupFields.get(i);

							Value value = lookupSourceRow.searchValue(field[0]);
							if (value == null) {
								logError("PSC0019 - Join/lookup value for field name not found in previous step: " + field[0]);
								setErrors(1);
								stopAll();
								setOutputDone();
								return false;
							} else {
								// Suchen des Rückgabewertes für eine Join
								// Condition
								String fieldValue = lookupSourceRow.getString(field[0], field[1]);

								if (value.isString()) {
									// Hochkommas im Wert verdoppeln, damit die Where-Clause gueltig bleibt
									if (fieldValue != null)
										fieldValue = fieldValue.replace("'", "''");
									// A null value becomes the literal 'null' inside the quotes.
									fieldValue = "'" + fieldValue + "'";
								} // end if
								// Every placeholder is replaced, so several lookup fields can
								// build one clause.
								whereClause = Sapconn.replaceCaseInsensitive(whereClause, field[2], fieldValue);

								// es wird ein Join ausgeführt
								joinStep = true;
							} // end else
						} // end for
					} // end else
					if (joinStep) {
						// Each join query starts at its first row, so skipRows from the settings
						// applies only to a plain read.
						skipRows = 0;
						Sapconn.showDebug("method processRow - processing join for this row");
						logDebug("method processRow - processing join for this row");
					} // end if
				} // end if
			} // end if

			// Wenn erste Where-Clause oder Join-Where-Clause
			if (first || joinStep) {
				first = false;

				Sapconn.showDebug("method processRow - first - createTableRead");
				logDebug("method processRow - first - createTableRead");

				Sapconn sc = Sapconn.getInstance();
				this.data.table = sc.createTableRead(this.data.con, this.meta.getTablename(), this.meta.getSelectedFields(), whereClause, skipRows, maxRows, meta.getBlockSize());
				if (this.data.table==null) {
					logError(Sapconn.getLastErrorDescription());
					setErrors(1);
					stopAll();
					setOutputDone();
					return false;
				}

				Sapconn.showDebug("method processRow - first - createTableRead was successfull.");
				logDebug("method processRow - first - createTableRead was successfull.");

				if (this.data.table.isSplittedQuery())
					logBasic("PSC0026 - WARNING: Query is splitted in multiple queries due to limited row size of your RFC_READ_TABLE. The performance could be bad and there could be changes to the SAP source table between the queries. To solve this issue we recommend to use a larger row size of your RFC_READ_TABLE. See documentation for further information.");

				if (this.data.table.isEmpty()) {
					// wenn kein Join-Lookup, so beenden
					if (!joinStep) {
						setOutputDone();
						return false;
					} else {
						// Join wird beendet, kleiner Hack
						joinStepEnded = true;
						this.meta.setJoinActive(false);
						if (!this.meta.isOuterJoin())
							joinStep = false;
					} // end else
				} else {
					this.data.table.firstRow();
					if (joinStep) {
						// Join ist nun aktiv
						this.meta.setJoinActive(true);
						Sapconn.showDebug("method processRow - first - join is reading rows now");
						logDebug("method processRow - first - join is reading rows now");
					} // end if
				} // end else
			} else {
				// The current block is used up. Further blocks are loaded until isMoreData reports
				// none.
				if (!this.data.table.nextRow()) {
					if (this.data.table.isMoreData()) {
						Sapconn.showDebug("method processRow - loadNextBlock");
						logDebug("method processRow - loadNextBlock");
						Sapconn sc = Sapconn.getInstance();
						sc.loadNextBlock(this.data.con,this.data.table);

						if (this.data.table.isEmpty()) {
							// In a join, running out of rows only ends the join for this lookup
							// row, not the whole step.
							if (!joinStep && !this.meta.isJoinActive()) {
								setOutputDone();
								return false;
							} else {
								// Join wird beendet
								this.meta.setJoinActive(false);
								// joinStepEnded stops the stale row built below from being
								// emitted.
								joinStepEnded = true;
							} // end else
						} else {
							this.data.table.firstRow();
						}
					} else {
						if (!joinStep && !this.meta.isJoinActive()) {
							setOutputDone();
							return false;
						} else {
							// Join wird beendet
							this.meta.setJoinActive(false);
							joinStepEnded = true;
						} // end else
					}
				}
			}

			// nun noch Zeile erzeugen und prüfen, aktuelle Kettle-Row bzw.
			// joinRow mergen und ausgeben

			Row r = SapconnMeta.convertSAPtoKettleValues(this.data.table, this.data.tmd, this.meta.getFieldsList(), this.meta.isDateAsString());

			// joinStep covers the first row of a join, and isJoinActive covers the following ones.
			if (joinStep || this.meta.isJoinActive()) {
				// Reihenfolge wichtig, da clone sonst initiale Suchzeile
				// mehrfach mappen wuerde
				Row previous = this.meta.getPreviousLookupSourceRow().Clone();

				// This holds only for an outer join whose query returned no rows.
				if (joinStep && !this.meta.isJoinActive()) {
					// erzeugte Zeile ist komplett null, damit outer join von
					// PDI
					// zurueckgegeben werden kann
					for (int i = 0; i < r.size(); i++) {
						r.getValue(i).setNull();
					} // end for
				} // end if

				// merge ausgelesene SAP Tabellenzeile mit suchzeile PDI
				previous.mergeRow(r);
				// The output row is the lookup fields followed by the SAP fields.
				r = previous;

				putRow(r);
			} else {
				// After a join ends without an outer-join row, nothing is output for this call.
				if (!joinStepEnded)
					putRow(r);
			}

			// Anz der Verarb. Zeilen hochzaehlen
			this.linesInput++;
			// Progress is logged every 5000 rows, for example at 5000 and at 10000.
			if (this.linesInput % 5000 == 0) {
				logBasic("Linenr " + this.linesInput);
			}

		} catch (Exception e) {
			Sapconn.setLastErrorException("PSC0032 - Error reading rows: " + e.getMessage(), e);
			logError(Sapconn.getLastErrorDescription());
			setErrors(1);
			stopAll();
			setOutputDone();
			return false;
		}

		// Hier muss immer true zurückgegeben werden, da wir erst false bekommen
		// wenn processRow Parameter false wird
		// hier handelt es sich aber um nicht geöffnete Tabelle bzw.
		// naechste Zeile
		return true;
	}

	/**
	 * A failed init returns false before super.init, and opened stays false.
	 */
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		Sapconn.showDebug("method init is called.");
		logDebug("method init is called.");

		try {
			this.meta = (SapconnMeta) smi;
			this.data = (SapconnData) sdi;
			// Any join state left over from a previous run is reset.
			this.meta.setJoinActive(false);

			this.meta.setDatabasesList(getTransMeta().getDatabases());
			this.data.con = this.meta.getConnection();

			if (this.data.con==null) {
				logError(Sapconn.getLastErrorDescription());
				setErrors(1);
				stopAll();
				return false;
			}
			
			Sapconn sc = Sapconn.getInstance();

			// LogLevel ueberpruefen
			LogWriter log = LogWriter.getInstance();
			// Row level takes precedence over debug. The setDebug flag is left untouched in that
			// branch.
			if (log.isRowLevel()) {
				Sapconn.setDebugRawRow(true);
				logRowlevel("ProSAPCONN detailed row logging goes to console.");
			} else if (log.isDebug()) {
				Sapconn.setDebugRawRow(false);
				Sapconn.setDebug(true);
				logDebug("ProSAPCONN detailed debug logging goes to console.");
			} else {
				Sapconn.setDebugRawRow(false);
				Sapconn.setDebug(false);
			}

			// Ueberpruefe Lizenz
			if (!Sapconn.isLicensed()) {
				logError("PSC0039 - Licence not valid. Please contact support@vendor.example");
				setErrors(1);
				stopAll();
				return false;
			}

			// MetaData erstellen
			this.data.tmd = sc.createTableMetaData(this.data.con, this.meta.getTablename());
						
			if (this.data.tmd==null) {
				logError(Sapconn.getLastErrorDescription());
				setErrors(1);
				stopAll();
				return false;
			}
			
			Sapconn.showDebug("method init was successfull.");
			logDebug("method init was successfull.");
			
			this.opened = true;
		} catch (Exception e) {
			Sapconn.setLastErrorException("PSC0029 - Step initialization failed: " + e.getMessage(), e);
			logError(Sapconn.getLastErrorDescription());
			setErrors(1);
			stopAll();
			return false;
		}

		return super.init(smi, sdi);
	}

	/**
	 * Closes any open table read and drops the references, including the stored lookup row, so
	 * nothing carries over to a later run.
	 */
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		Sapconn.showDebug("method dispose is called.");
		logDebug("method dispose is called.");

		this.meta = (SapconnMeta) smi;
		this.data = (SapconnData) sdi;

		// Aufraeumen zur Sicherheit
		if (this.data.table != null)
			this.data.table.close();
		this.data.table = null;
		this.data.tmd = null;
		this.data.con = null;

		this.meta.setPreviousLookupSourceRow(null);

		super.dispose(smi, sdi);
	}

	/**
	 * processRow runs until it returns false or the step is stopped. dispose and markStop always
	 * run, even after an exception.
	 */
	public void run() {
		Sapconn.showDebug("method run is called.");
		logBasic("Starting to run...");
		try {
			while (processRow(this.meta, this.data) && !isStopped()) {
			}
		} catch (Exception e) {
			logError("Unexpected error: " + e.toString());
			setErrors(1);
			stopAll();
		} finally {
			dispose(this.meta, this.data);
			logBasic("Finished, processing " + this.linesInput + " rows");
			markStop();
		}
	}
}
