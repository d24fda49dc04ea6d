// Stand-in for Kettle 2.x (the host program), written from its callers:
// Row, one row of the stream, a list of Values.
package be.ibridge.kettle.core;

import be.ibridge.kettle.core.value.Value;

import java.util.ArrayList;

public class Row
{
	private ArrayList values = new ArrayList();

	public void addValue(Value v)
	{
		values.add(v);
	}

	public int size()
	{
		return values.size();
	}

	public Value getValue(int index)
	{
		return (Value) values.get(index);
	}

	/**
	 * The first value with this name, ignoring case; null when the row has none.
	 */
	public Value searchValue(String name)
	{
		for (int i = 0; i < values.size(); i++)
		{
			Value v = (Value) values.get(i);
			if (name.equalsIgnoreCase(v.getName())) return v;
		}
		return null;
	}

	public String getString(String name, String def)
	{
		Value v = searchValue(name);
		if (v == null) return def;
		return v.getString();
	}

	public double getNumber(String name, double def)
	{
		Value v = searchValue(name);
		if (v == null) return def;
		return v.getNumber();
	}

	public long getInteger(String name, long def)
	{
		Value v = searchValue(name);
		if (v == null) return def;
		return v.getInteger();
	}

	public String[] getFieldNames()
	{
		String[] names = new String[values.size()];
		for (int i = 0; i < values.size(); i++)
		{
			names[i] = ((Value) values.get(i)).getName();
		}
		return names;
	}

	/**
	 * A new row holding copies of the values.
	 */
	public Row Clone()
	{
		Row r = new Row();
		for (int i = 0; i < values.size(); i++)
		{
			r.addValue(new Value((Value) values.get(i)));
		}
		return r;
	}

	/**
	 * Appends the values of r whose names this row does not hold yet.
	 */
	public void mergeRow(Row r)
	{
		for (int i = 0; i < r.size(); i++)
		{
			Value v = r.getValue(i);
			if (searchValue(v.getName()) == null) addValue(v);
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("[");
		for (int i = 0; i < values.size(); i++)
		{
			Value v = (Value) values.get(i);
			if (i > 0) sb.append(", ");
			sb.append(v.getName()).append('=').append(v.getString());
		}
		sb.append(']');
		return sb.toString();
	}
}
