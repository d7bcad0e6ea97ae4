// Stand-in for SAP JCo (no registry serves it): metadata of the local file-backed SAP system.
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fields of a record or parameter list, with the value conversions of each field type.
 */
final class LocalMetaData implements JCoRecordMetaData, JCoListMetaData
{
	static final String CHAR = "CHAR", NUM = "NUM", INT = "INT", BCD = "BCD", FLOAT = "FLOAT", DATE = "DATE",
			STRING = "STRING", STRUCTURE = "STRUCTURE", TABLE = "TABLE";

	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<String> types = new ArrayList<String>();
	private final List<Integer> lengths = new ArrayList<Integer>();
	private final List<String> descriptions = new ArrayList<String>();
	private final List<LocalMetaData> records = new ArrayList<LocalMetaData>();

	LocalMetaData(String name)
	{
		this.name = name;
	}

	String getName()
	{
		return name;
	}

	/** Adds a plain field; type is one of the constants above, any case. */
	void add(String field, String type, int length, String description)
	{
		String t = type.toUpperCase();
		if (!(t.equals(CHAR) || t.equals(NUM) || t.equals(INT) || t.equals(BCD) || t.equals(FLOAT) || t.equals(DATE)
				|| t.equals(STRING)))
			throw new IllegalArgumentException("Unknown field type '" + type + "' of field " + field);
		names.add(field.toUpperCase());
		types.add(t);
		lengths.add(length);
		descriptions.add(description);
		records.add(null);
	}

	/** Adds a STRUCTURE or TABLE field of the given record type. */
	void add(String field, String type, LocalMetaData record, String description)
	{
		names.add(field.toUpperCase());
		types.add(type);
		lengths.add(record.getRecordLength());
		descriptions.add(description);
		records.add(record);
	}

	/** Position of a field, -1 when there is none of that name (case ignored). */
	int indexOf(String field)
	{
		return field == null ? -1 : names.indexOf(field.trim().toUpperCase());
	}

	public int getFieldCount()
	{
		return names.size();
	}

	public String getName(int index)
	{
		return names.get(check(index));
	}

	public String getDescription(int index)
	{
		return descriptions.get(check(index));
	}

	public String getTypeAsString(int index)
	{
		return types.get(check(index));
	}

	public int getLength(int index)
	{
		return lengths.get(check(index));
	}

	public String getRecordTypeName(int index)
	{
		LocalMetaData r = records.get(check(index));
		return r == null ? null : r.name;
	}

	public LocalMetaData getRecordMetaData(int index)
	{
		return records.get(check(index));
	}

	public int getUnicodeByteLength(int index)
	{
		String t = getTypeAsString(index);
		if (t.equals(INT))
			return 4;
		if (t.equals(FLOAT))
			return 8;
		if (t.equals(BCD))
			return getLength(index) / 2 + 1;
		return getLength(index) * 2;
	}

	public int getRecordLength()
	{
		int n = 0;
		for (int l : lengths)
			n += l;
		return n;
	}

	private int check(int index)
	{
		if (index < 0 || index >= names.size())
			throw new JCoRuntimeException("Field index " + index + " out of range in " + name);
		return index;
	}

	/** Value a field holds before anything is set. */
	Object initial(int index)
	{
		String t = types.get(index);
		if (t.equals(INT))
			return Integer.valueOf(0);
		if (t.equals(BCD))
			return BigDecimal.ZERO;
		if (t.equals(FLOAT))
			return Double.valueOf(0);
		if (t.equals(DATE))
			return null;
		return "";
	}

	/**
	 * Converts a value to the field's Java type: String for CHAR, NUM and STRING, Integer,
	 * BigDecimal, Double, Date (from yyyy-MM-dd or yyyyMMdd; blank or 00000000 is null).
	 */
	Object convert(int index, Object value)
	{
		String t = types.get(index);
		if (t.equals(STRUCTURE) || t.equals(TABLE))
			throw new JCoRuntimeException("Field " + names.get(index) + " is a " + t + " and takes no plain value");
		if (value == null)
			return initial(index);
		if (t.equals(DATE) && value instanceof Date)
			return value;
		String s = value instanceof Date ? new SimpleDateFormat("yyyyMMdd").format((Date) value) : value.toString();
		if (t.equals(CHAR) || t.equals(NUM) || t.equals(STRING))
			return s;
		s = s.trim();
		try
		{
			if (t.equals(DATE))
			{
				if (s.isEmpty() || s.equals("00000000"))
					return null;
				SimpleDateFormat f = new SimpleDateFormat(s.indexOf('-') >= 0 ? "yyyy-MM-dd" : "yyyyMMdd");
				f.setLenient(false);
				return f.parse(s);
			}
			if (s.isEmpty())
				return initial(index);
			if (t.equals(INT))
				return Integer.valueOf(s);
			if (t.equals(BCD))
				return new BigDecimal(s);
			return Double.valueOf(s);
		}
		catch (NumberFormatException | ParseException e)
		{
			throw new JCoRuntimeException("Cannot convert '" + s + "' to " + t + " for field " + names.get(index));
		}
	}

	/** Text of a value: Date as yyyy-MM-dd, numbers plain, null as "". */
	static String text(Object value)
	{
		if (value == null)
			return "";
		if (value instanceof Date)
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(name == null ? "" : name).append(" {");
		for (int i = 0; i < names.size(); i++)
			b.append(i > 0 ? ", " : "").append(names.get(i)).append(' ').append(types.get(i)).append('(')
					.append(lengths.get(i)).append(')');
		return b.append('}').toString();
	}
}
