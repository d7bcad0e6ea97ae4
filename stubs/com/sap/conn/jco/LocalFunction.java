// Stand-in for SAP JCo (no registry serves it): function call in the local file-backed SAP system.
package com.sap.conn.jco;

/**
 * Parameter values of one call; execute hands the call to the system behind the destination.
 */
final class LocalFunction implements JCoFunction
{
	final LocalFunctionTemplate template;
	final LocalRecord imports;
	final LocalRecord exports;
	final LocalRecord tables;

	LocalFunction(LocalFunctionTemplate template)
	{
		this.template = template;
		imports = template.getImportParameterList() == null ? null : new LocalRecord(template.imports);
		exports = template.getExportParameterList() == null ? null : new LocalRecord(template.exports);
		tables = template.getTableParameterList() == null ? null : new LocalRecord(template.tables);
	}

	public void execute(JCoDestination destination) throws JCoException
	{
		((LocalDestination) destination).system().execute(this);
	}

	public JCoParameterList getImportParameterList()
	{
		return imports;
	}

	public JCoParameterList getExportParameterList()
	{
		return exports;
	}

	public JCoParameterList getTableParameterList()
	{
		return tables;
	}

	public JCoFunctionTemplate getFunctionTemplate()
	{
		return template;
	}

	public AbapException getException(String key)
	{
		return key != null && template.exceptions.containsKey(key) ? new AbapException(key) : null;
	}
}
