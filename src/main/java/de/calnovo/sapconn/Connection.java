package de.calnovo.sapconn;

import com.sap.mw.jco.JCO;

/**
 * Eine Verbindung zu einem SAP System: zuerst nur die Anmeldedaten (von den Steps gesetzt),
 * nach Sapconn.open zusaetzlich der verbundene JCo Client und sein Repository.
 */
public class Connection
{
	/**
	 * The login data are empty strings, not null, until a setter is called. The setters store
	 * whatever they get, null included.
	 */
	private String clientSapClient = "";
	private String clientUserID = "";
	private String clientPassword = "";
	private String clientLanguage = "";
	private String clientHostIP = "";
	private String clientSystemNumber = "";

	/**
	 * client and repository stay null until Sapconn.open sets them. Reads and function calls on a
	 * Connection that is not open have no client to use.
	 */
	private JCO.Client client = null;
	private JCO.Repository repository = null;

	public Connection()
	{
		super();
	}

	/**
	 * Wird von Sapconn.open nach erfolgreichem connect gesetzt.
	 */
	void setClient(JCO.Client client, JCO.Repository repository)
	{
		this.client = client;
		this.repository = repository;
	}

	JCO.Client getClient()
	{
		return client;
	}

	JCO.Repository getRepository()
	{
		return repository;
	}

	public String getClientSapClient() {
		return clientSapClient;	}

	public void setClientSapClient(String s) {
		clientSapClient = s;	}

	public String getClientUserID() {
		return clientUserID;	}

	public void setClientUserID(String s) {
		clientUserID = s;	}

	public String getClientPassword() {
		return clientPassword;	}

	public void setClientPassword(String s) {
		clientPassword = s;	}

	public String getClientLanguage() {
		return clientLanguage;	}

	public void setClientLanguage(String s) {
		clientLanguage = s;	}

	public String getClientHostIP() {
		return clientHostIP;	}

	public void setClientHostIP(String s) {
		clientHostIP = s;	}

	public String getClientSystemNumber() {
		return clientSystemNumber;	}

	public void setClientSystemNumber(String s) {
		clientSystemNumber = s;	}
}
