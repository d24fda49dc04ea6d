// Stand-in for Kettle 2.x (the host program), written from its callers:
// Repository, the step attributes of a repository, kept in memory.
package be.ibridge.kettle.repository;

import be.ibridge.kettle.core.exception.KettleDatabaseException;

import java.util.Hashtable;

public class Repository
{
	// step id (Long) -> Hashtable of code -> String, Double, Long or Boolean
	private Hashtable steps = new Hashtable();

	public Repository()
	{
	}

	public void saveStepAttribute(long idTransformation, long idStep, String code, String value) throws KettleDatabaseException
	{
		// a null text is not stored, so it reads back as null
		if (value == null) getStep(idStep).remove(code);
		else getStep(idStep).put(code, value);
	}

	public void saveStepAttribute(long idTransformation, long idStep, String code, double value) throws KettleDatabaseException
	{
		getStep(idStep).put(code, Double.valueOf(value));
	}

	public void saveStepAttribute(long idTransformation, long idStep, String code, long value) throws KettleDatabaseException
	{
		getStep(idStep).put(code, Long.valueOf(value));
	}

	public void saveStepAttribute(long idTransformation, long idStep, String code, boolean value) throws KettleDatabaseException
	{
		getStep(idStep).put(code, Boolean.valueOf(value));
	}

	/**
	 * The attribute as text; null when absent.
	 */
	public String getStepAttributeString(long idStep, String code) throws KettleDatabaseException
	{
		Object o = getStep(idStep).get(code);
		if (o == null) return null;
		return o.toString();
	}

	/**
	 * The attribute as a whole number (a stored double is cut to a long); 0 when absent.
	 */
	public long getStepAttributeInteger(long idStep, String code) throws KettleDatabaseException
	{
		Object o = getStep(idStep).get(code);
		if (o == null) return 0L;
		return ((Number) o).longValue();
	}

	/**
	 * The attribute as a flag; false when absent.
	 */
	public boolean getStepAttributeBoolean(long idStep, String code) throws KettleDatabaseException
	{
		Object o = getStep(idStep).get(code);
		if (o == null) return false;
		return ((Boolean) o).booleanValue();
	}

	private Hashtable getStep(long idStep)
	{
		Long key = Long.valueOf(idStep);
		Hashtable step = (Hashtable) steps.get(key);
		if (step == null)
		{
			step = new Hashtable();
			steps.put(key, step);
		}
		return step;
	}
}
