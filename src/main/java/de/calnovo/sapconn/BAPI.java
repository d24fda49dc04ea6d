package de.calnovo.sapconn;

import com.sap.mw.jco.JCO;

/**
 * Ein BAPI (RFC Funktionsbaustein) mit seinen Parameterlisten, erzeugt von Sapconn.createBAPI
 * und ausgefuehrt von Sapconn.runBAPI.
 */
public class BAPI
{
	private String name;
	private JCO.Function bapiFunction;

	BAPI(String name, JCO.Function function)
	{
		this.name = name;
		this.bapiFunction = function;
	}

	public JCO.Function getBapiFunction()
	{
		return bapiFunction;
	}

	String getName()
	{
		return name;
	}

	/**
	 * Gibt die Funktion frei; danach ist getBapiFunction null.
	 */
	public void close()
	{
		// Only the reference is dropped; the connection is not touched, and getName still answers
		// the name.
		bapiFunction = null;
	}
}
