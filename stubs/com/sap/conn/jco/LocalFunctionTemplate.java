// Stand-in for SAP JCo (no registry serves it): function interface in the local file-backed SAP system.
package com.sap.conn.jco;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters, declared ABAP exceptions (key to raising condition, null when only the code
 * raises it) and export values of a function.
 */
final class LocalFunctionTemplate implements JCoFunctionTemplate
{
	final String name;
	String description = "";
	String group = "";
	final LocalMetaData imports;
	final LocalMetaData exports;
	final LocalMetaData tables;
	final Map<String, String> exceptions = new LinkedHashMap<String, String>();
	final Map<String, String> exportValues = new LinkedHashMap<String, String>();

	LocalFunctionTemplate(String name)
	{
		this.name = name;
		imports = new LocalMetaData(name + ".IMPORT");
		exports = new LocalMetaData(name + ".EXPORT");
		tables = new LocalMetaData(name + ".TABLES");
	}

	public JCoListMetaData getImportParameterList()
	{
		return imports.getFieldCount() == 0 ? null : imports;
	}

	public JCoListMetaData getExportParameterList()
	{
		return exports.getFieldCount() == 0 ? null : exports;
	}

	public JCoListMetaData getTableParameterList()
	{
		return tables.getFieldCount() == 0 ? null : tables;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
