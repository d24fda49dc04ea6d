// Stand-in for Kettle 2.x (the host program), written from its callers:
// Value, one named and typed field of a Row, with the conversions between the types.
package be.ibridge.kettle.core.value;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Value
{
	public static final int VALUE_TYPE_NUMBER    = 1;
	public static final int VALUE_TYPE_STRING    = 2;
	public static final int VALUE_TYPE_DATE      = 3;
	public static final int VALUE_TYPE_BOOLEAN   = 4;
	public static final int VALUE_TYPE_INTEGER   = 5;
	public static final int VALUE_TYPE_BIGNUMBER = 6;

	// the text form of a date
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

	private String name;
	private int type;
	// String, Double, Long, BigDecimal, Date or Boolean after the type; null for a null value
	private Object value;
	private int length = -1;
	private int precision = -1;
	private String origin;

	/**
	 * A null value of the given type.
	 */
	public Value(String name, int type)
	{
		this.name = name;
		this.type = type;
	}

	public Value(String name, String value)
	{
		this.name = name;
		setValue(value);
	}

	public Value(Value v)
	{
		name = v.name;
		type = v.type;
		value = v.value;
		if (value instanceof Date) value = new Date(((Date) value).getTime());
		length = v.length;
		precision = v.precision;
		origin = v.origin;
	}

	public void setValue(String s)
	{
		type = VALUE_TYPE_STRING;
		value = s;
	}

	public void setValue(long l)
	{
		type = VALUE_TYPE_INTEGER;
		value = Long.valueOf(l);
	}

	public void setValue(double d)
	{
		type = VALUE_TYPE_NUMBER;
		value = Double.valueOf(d);
	}

	public void setValue(BigDecimal b)
	{
		type = VALUE_TYPE_BIGNUMBER;
		value = b;
	}

	public void setValue(Date d)
	{
		type = VALUE_TYPE_DATE;
		value = d;
	}

	/**
	 * Changes the type and converts the held value to it; a null value stays null.
	 */
	public void setType(int newType)
	{
		if (value != null && newType != type)
		{
			switch (newType)
			{
				case VALUE_TYPE_STRING:    value = getString(); break;
				case VALUE_TYPE_NUMBER:    value = Double.valueOf(getNumber()); break;
				case VALUE_TYPE_INTEGER:   value = Long.valueOf(getInteger()); break;
				case VALUE_TYPE_BIGNUMBER: value = getBigNumber(); break;
				case VALUE_TYPE_DATE:      value = getDate(); break;
				default: break;
			}
		}
		type = newType;
	}

	/**
	 * The value as text: null for a null value, dates as "yyyy/MM/dd HH:mm:ss.SSS", numbers plain.
	 */
	public String getString()
	{
		if (value == null) return null;
		if (value instanceof String) return (String) value;
		if (value instanceof Date) return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
		if (value instanceof Double)
		{
			double d = ((Double) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) return value.toString();
			return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		}
		return value.toString();
	}

	/**
	 * The value as a double; 0 for a null value or an empty text.
	 */
	public double getNumber()
	{
		if (value == null) return 0.0;
		if (value instanceof Number) return ((Number) value).doubleValue();
		if (value instanceof Date) return ((Date) value).getTime();
		if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? 1.0 : 0.0;
		String s = ((String) value).trim();
		if (s.length() == 0) return 0.0;
		return Double.parseDouble(s);
	}

	/**
	 * The value as a long, rounded; 0 for a null value or an empty text.
	 */
	public long getInteger()
	{
		if (value == null) return 0L;
		if (value instanceof Long) return ((Long) value).longValue();
		if (value instanceof Double) return Math.round(((Double) value).doubleValue());
		if (value instanceof Date) return ((Date) value).getTime();
		if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? 1L : 0L;
		return getBigNumber().setScale(0, RoundingMode.HALF_UP).longValue();
	}

	/**
	 * The value as a BigDecimal; null for a null value, 0 for an empty text.
	 */
	public BigDecimal getBigNumber()
	{
		if (value == null) return null;
		if (value instanceof BigDecimal) return (BigDecimal) value;
		if (value instanceof Long) return BigDecimal.valueOf(((Long) value).longValue());
		if (value instanceof Double) return BigDecimal.valueOf(((Double) value).doubleValue());
		if (value instanceof Date) return BigDecimal.valueOf(((Date) value).getTime());
		if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		String s = ((String) value).trim();
		if (s.length() == 0) return BigDecimal.ZERO;
		return new BigDecimal(s);
	}

	/**
	 * The value as a date: a text is read as "yyyy/MM/dd HH:mm:ss.SSS" (null when it is not),
	 * a number as milliseconds; null for a null value.
	 */
	public Date getDate()
	{
		if (value == null) return null;
		if (value instanceof Date) return (Date) value;
		if (value instanceof String)
		{
			try
			{
				return new SimpleDateFormat(DATE_FORMAT).parse((String) value);
			}
			catch (ParseException e)
			{
				return null;
			}
		}
		return new Date(getInteger());
	}

	public boolean isNull()
	{
		return value == null;
	}

	public void setNull()
	{
		value = null;
	}

	public boolean isString()
	{
		return type == VALUE_TYPE_STRING;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public static String getTypeDesc(int type)
	{
		switch (type)
		{
			case VALUE_TYPE_NUMBER:    return "Number";
			case VALUE_TYPE_STRING:    return "String";
			case VALUE_TYPE_DATE:      return "Date";
			case VALUE_TYPE_BOOLEAN:   return "Boolean";
			case VALUE_TYPE_INTEGER:   return "Integer";
			case VALUE_TYPE_BIGNUMBER: return "BigNumber";
			default:                   return "-";
		}
	}

	public void setLength(int length, int precision)
	{
		this.length = length;
		this.precision = precision;
	}

	public int getLength()
	{
		return length;
	}

	public int getPrecision()
	{
		return precision;
	}

	public void setOrigin(String origin)
	{
		this.origin = origin;
	}

	public String getOrigin()
	{
		return origin;
	}

	public String toString()
	{
		return getString();
	}
}
