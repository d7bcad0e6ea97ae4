// Stand-in for SAP JCo (no registry serves it): repository of the local file-backed SAP system.
package com.sap.conn.jco;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Metadata of the local system, cached by name as it is looked up.
 */
final class LocalRepository implements JCoRepository
{
	private final String name;
	private final LocalSystem system;
	private final Map<String, LocalFunctionTemplate> functions = new LinkedHashMap<String, LocalFunctionTemplate>();
	private final Map<String, LocalMetaData> records = new LinkedHashMap<String, LocalMetaData>();

	LocalRepository(String name, LocalSystem system)
	{
		this.name = name;
		this.system = system;
	}

	public JCoFunction getFunction(String fname) throws JCoException
	{
		return new LocalFunction(getFunctionTemplate(fname));
	}

	public synchronized LocalFunctionTemplate getFunctionTemplate(String fname) throws JCoException
	{
		String key = fname.trim().toUpperCase();
		LocalFunctionTemplate t = functions.get(key);
		if (t == null)
		{
			// An unknown name raises JCoException here, where JCo's getFunctionTemplate returns
			// null.
			t = system.template(key);
			functions.put(key, t);
			for (LocalMetaData list : new LocalMetaData[] { t.imports, t.exports, t.tables })
				for (int i = 0; i < list.getFieldCount(); i++)
					if (list.getRecordMetaData(i) != null)
						records.put(list.getRecordTypeName(i), list.getRecordMetaData(i));
		}
		return t;
	}

	public synchronized JCoRecordMetaData getRecordMetaData(String rname) throws JCoException
	{
		String key = rname.trim().toUpperCase();
		LocalMetaData m = records.get(key);
		if (m == null)
		{
			m = system.tableMeta(key);
			if (m == null)
				throw new JCoException("Record type " + key + " not found");
			records.put(key, m);
		}
		return m;
	}

	public String getName()
	{
		return name;
	}

	public boolean isUnicode()
	{
		// This stub always gives true, while JCo reports whether the connected system is Unicode.
		return true;
	}

	public synchronized String[] getCachedFunctionTemplateNames()
	{
		return functions.keySet().toArray(new String[0]);
	}

	public synchronized String[] getCachedRecordMetaDataNames()
	{
		return records.keySet().toArray(new String[0]);
	}
}
