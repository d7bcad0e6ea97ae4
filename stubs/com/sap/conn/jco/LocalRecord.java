// Stand-in for SAP JCo (no registry serves it): data containers of the local SAP system.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields of one record held as converted values; a parameter list's STRUCTURE and TABLE fields
 * hold nested records.
 */
class LocalRecord implements JCoStructure, JCoParameterList
{
	final LocalMetaData meta;
	Object[] values;
	/** Fields the caller has set, so the system can tell a given value from an initial one. */
	boolean[] given;
	boolean[] active;

	LocalRecord(LocalMetaData meta)
	{
		this.meta = meta;
		values = newRow(meta);
		given = new boolean[meta.getFieldCount()];
		active = new boolean[meta.getFieldCount()];
		java.util.Arrays.fill(active, true);
	}

	static Object[] newRow(LocalMetaData meta)
	{
		Object[] row = new Object[meta.getFieldCount()];
		for (int i = 0; i < row.length; i++)
		{
			String t = meta.getTypeAsString(i);
			if (t.equals(LocalMetaData.STRUCTURE))
				row[i] = new LocalRecord(meta.getRecordMetaData(i));
			else if (t.equals(LocalMetaData.TABLE))
				row[i] = new LocalTable(meta.getRecordMetaData(i));
			else
				row[i] = meta.initial(i);
		}
		return row;
	}

	int index(String name)
	{
		int i = meta.indexOf(name);
		if (i < 0)
			throw new JCoRuntimeException("Field " + name + " not a member of " + meta.getName());
		return i;
	}

	Object[] row()
	{
		return values;
	}

	void set(int index, Object value)
	{
		row()[index] = meta.convert(index, value);
		given[index] = true;
	}

	public void setValue(String name, String value)
	{
		set(index(name), value);
	}

	/**
	 * Only String and int setters exist in this stub, while JCo's records also take long, double,
	 * BigDecimal, Date, Object and other types.
	 */
	public void setValue(String name, int value)
	{
		set(index(name), Integer.valueOf(value));
	}

	public Object getValue(String name)
	{
		return getValue(index(name));
	}

	public Object getValue(int index)
	{
		meta.getName(index);
		return row()[index];
	}

	public String getString(String name)
	{
		return LocalMetaData.text(getValue(name));
	}

	public JCoTable getTable(String name)
	{
		Object v = row()[index(name)];
		if (!(v instanceof LocalTable))
			throw new JCoRuntimeException("Field " + name + " is not a table");
		return (LocalTable) v;
	}

	public JCoStructure getStructure(String name)
	{
		Object v = row()[index(name)];
		if (!(v instanceof LocalRecord) || v instanceof LocalTable)
			throw new JCoRuntimeException("Field " + name + " is not a structure");
		return (LocalRecord) v;
	}

	public void setActive(String name, boolean on)
	{
		active[index(name)] = on;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(meta.getName() == null ? "" : meta.getName()).append(" {");
		for (int i = 0; i < values.length; i++)
			b.append(i > 0 ? ", " : "").append(meta.getName(i)).append('=').append(values[i] instanceof LocalRecord
					? values[i].toString() : LocalMetaData.text(values[i]));
		return b.append('}').toString();
	}
}

/**
 * Rows of one record type; the inherited field access works on the current row.
 */
final class LocalTable extends LocalRecord implements JCoTable
{
	final List<Object[]> rows = new ArrayList<Object[]>();
	private int cursor = 0;

	LocalTable(LocalMetaData meta)
	{
		super(meta);
		values = null;
	}

	@Override
	Object[] row()
	{
		if (rows.isEmpty())
			throw new JCoRuntimeException("Table " + meta.getName() + " is empty");
		return rows.get(cursor);
	}

	/** Adds a row of values already converted to the field types. */
	void addRow(Object[] row)
	{
		rows.add(row);
		cursor = rows.size() - 1;
	}

	public void appendRow()
	{
		addRow(newRow(meta));
	}

	public LocalMetaData getRecordMetaData()
	{
		return meta;
	}

	public int getNumRows()
	{
		return rows.size();
	}

	public int getNumColumns()
	{
		return meta.getFieldCount();
	}

	public boolean nextRow()
	{
		if (cursor + 1 >= rows.size())
			return false;
		cursor++;
		return true;
	}

	public void setRow(int row)
	{
		if (row < 0 || row >= rows.size())
			throw new JCoRuntimeException("Row " + row + " out of range in table " + meta.getName() + " of " + rows.size() + " rows");
		cursor = row;
	}

	public void firstRow()
	{
		cursor = 0;
	}

	@Override
	public String toString()
	{
		return meta.getName() + " [" + rows.size() + " rows]";
	}
}
