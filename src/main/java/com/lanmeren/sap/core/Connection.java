/*
 * Wraps a JCo destination named "SAP_SERVER". The constructor registers a
 * MyDestinationDataProvider built from the SapSystem only when no provider is registered yet, then
 * resolves the destination and its repository; close unregisters only a provider that this
 * instance registered. Other methods fetch functions, run them inside a JCoContext session and
 * print repository, structure and table details to stdout. The table methods call RFC_READ_TABLE
 * and read its FIELDS and DATA tables, and workWithTable runs two company code BAPIs against a
 * separate "ABAP_AS_WITH_POOL" destination.
 */
package com.lanmeren.sap.core;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Connection
{
	/**
	 * Destination name resolved through whichever DestinationDataProvider is currently registered
	 * in the JCo Environment.
	 */
	static String SAP_SERVER = "SAP_SERVER";
	private JCoRepository repos;
	private JCoDestination dest;
	/**
	 * Non-null only while this instance owns the registration; both close and the constructor's
	 * failure path depend on it.
	 */
	private MyDestinationDataProvider myProvider = null;

	public Connection(SapSystem system)
	{
		boolean isReg = Environment.isDestinationDataProviderRegistered();

		// JCo holds one provider at a time, so when another is already registered the system
		// argument is ignored and that provider's settings are used.
		if (!isReg)
		{
			myProvider = new MyDestinationDataProvider(system);
			com.sap.conn.jco.ext.Environment.registerDestinationDataProvider(
					myProvider);
		}

		try
		{
			dest = JCoDestinationManager.getDestination(SAP_SERVER);
			// The repository is fetched at once, so logon or network problems show up here rather
			// than on first use.
			repos =	dest.getRepository();		
		}
		catch (JCoException e)
		{
			// Unregistering on failure lets a later Connection register its own provider again.
			if (myProvider != null)
			{
				Environment.unregisterDestinationDataProvider(this.myProvider);
				this.myProvider = null;
			}

			throw new RuntimeException(e);
		}
	}

	public void close()
	{
		// Nulling the field makes a second close a no-op; a Connection that found a provider
		// already registered does nothing here.
		if (this.myProvider != null)
		{
			com.sap.conn.jco.ext.Environment.unregisterDestinationDataProvider(
					this.myProvider);
			this.myProvider = null;
		}
	}

	public JCoRepository getRepository()
	{
		return repos;
	}
	public JCoDestination getDestination()
	{
		return dest;
	}

	public void showRepositoryInfo()
	{
		showRepositoryInfo(repos);
	}
	
	public String getAttribute()
	{
		try
		{
			// Returns null when the attributes cannot be read.
			return dest.getAttributes().toString();
		}
		catch (JCoException e)
		{
			return null;
		}
	}

	/**
	 * The name and Unicode flag come from this connection's repository and the cached template and
	 * record names come from rp.
	 */
	public void showRepositoryInfo(JCoRepository rp)
	{
		System.out.println("Repository Name = " + repos.getName());
		System.out.println(
				"Repository is Unicode = '" + repos.isUnicode() + "'");

		String[] func = rp.getCachedFunctionTemplateNames();
		for (int i = 0; i < func.length; i++)
			System.out.println("Func Template = " + func[i]);

		String[] meta = rp.getCachedRecordMetaDataNames();
		for (int i = 0; i < meta.length; i++)
			System.out.println("Meta Name = " + meta[i]);
		System.out.println();
	}
	
	/**
	 * Any lookup or print failure is caught and reported as a single error line.
	 */
	public void showStructureInfo(JCoRepository rp, String sname)
	{
		try
		{
			JCoRecordMetaData meta = rp.getRecordMetaData(sname);
			System.out.println(meta.toString());
			System.out.println("Filed Count   = " + meta.getFieldCount());
			System.out.println("Record Length = " + meta.getRecordLength());
			for (int i=0;i<meta.getFieldCount();i++)
			{
				System.out.print("Column Name=" + meta.getName(i));
				System.out.print(", Type=" + meta.getTypeAsString(i));
				System.out.print(", Length=" + meta.getLength(i));
				System.out.print(", UnicodeByteLength=" + meta.getUnicodeByteLength(i));
				System.out.print(", Description=" + meta.getDescription(i));
				System.out.println();
			}
		}
		catch (Exception e)
		{
			System.out.println("ERROR - Unable to get structure " + sname);
		}
	}

	public JCoFunction getFunction(String functionStr)
	{
		JCoFunction function = null;
		try
		{
			function = repos.getFunction(functionStr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(
					"Problem retrieving JCO.Function object.");
		}

		// The repository returns null for an unknown name; this turns it into a RuntimeException,
		// as lookup errors are, without keeping their cause.
		if (function == null)
			throw new RuntimeException("Not possible to receive function.");

		return function;
	}
	public JCoFunctionTemplate getFunctionTemplate(String functionStr)
	{
		JCoFunctionTemplate funcTemplate = null;
		try
		{
			funcTemplate = repos.getFunctionTemplate(functionStr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(
					"Problem retrieving JCO.Function object.");
		}

		if (funcTemplate == null)
			throw new RuntimeException(
					"Not possible to receive function template.");

		return funcTemplate;
	}
	public void execute(JCoFunction function) throws JCoException
	{

		try
		{
			// use of JCoContext: start remote session
			JCoContext.begin(dest);
			function.execute(dest);
			JCoContext.end(dest); // end remote session
		}
		catch (JCoException e)
		{
			throw e;
		}
	}
	
	/**
	 * ROWCOUNT 1 and NO_DATA "X" ask RFC_READ_TABLE for the field descriptions only; each FIELDS
	 * row becomes a map from column name to its string value.
	 */
	public List<Map<String,Object>> getTableMetadata(Connection connect,String tablename)
	{
		List<Map<String,Object>> metainfo = new ArrayList<Map<String,Object>>();
		
		JCoFunction func = connect.getFunction("RFC_READ_TABLE");
		// Field input
		JCoParameterList importParaList = func.getImportParameterList();
		importParaList.setValue("QUERY_TABLE", tablename);
		importParaList.setValue("ROWCOUNT", 1);
		importParaList.setValue("NO_DATA", "X");
		
		// Execute
		try
		{
			connect.execute(func);
		}
		catch (JCoException e)
		{
			e.printStackTrace();
		}
		
		// Get Data 
		JCoParameterList exportParaList = null;
		JCoTable tableFields = null;
		try
		{
			exportParaList = func.getTableParameterList();
			tableFields = exportParaList.getTable("FIELDS");
		} catch (JCoRuntimeException e)
		{
			e.printStackTrace();
			// Returns null when the FIELDS table cannot be read; callers must allow for it.
			return null;
		}

		
  //Get field info			
		JCoRecordMetaData fieldmeta = tableFields.getRecordMetaData();
		System.out.println("Table Name=" + tablename);
		for(int n=0;n<tableFields.getNumRows();n++)
		{
			System.out.print("Column " + (n+1) + " : ");
			Map<String , Object> m = new HashMap<String , Object>();
			for(int i=0;i < tableFields.getNumColumns();i++)
			{
				if (i>0) System.out.print(", ");
				String name = fieldmeta.getName(i);
				String value = tableFields.getValue(i).toString();
				System.out.print(name + "=" + value);
				m.put(name, value);
			}
			metainfo.add(m);
			System.out.println();
			// nextRow moves the table cursor so the getValue calls above read the next FIELDS row.
			tableFields.nextRow();
		}
		return metainfo;

	}
	
	/**
	 * Reads the whole table with '|' as delimiter and prints every DATA row cut into fields by the
	 * OFFSET and LENGTH that RFC_READ_TABLE reports in FIELDS.
	 */
	public void dumpTableData(Connection connect,String tablename)
	{
		List<Map<String,Object>> metainfo = new ArrayList<Map<String,Object>>();
		
		JCoFunction func = connect.getFunction("RFC_READ_TABLE");
		// Field input
		JCoParameterList importParaList = func.getImportParameterList();
		importParaList.setValue("QUERY_TABLE", tablename);
		importParaList.setValue("DELIMITER", "|");
		
		// Execute
		try
		{
			connect.execute(func);
		}
		catch (JCoException e)
		{
			e.printStackTrace();
			return;
		}
		
		// Get Data 
		JCoParameterList exportParaList = null;
		JCoTable tableFields = null;
		try
		{
			exportParaList = func.getTableParameterList();
			tableFields = exportParaList.getTable("FIELDS");
		} catch (JCoRuntimeException e)
		{
			e.printStackTrace();
			return;
		}
  //Get field info (with offset and length)			
		JCoRecordMetaData fieldmeta = tableFields.getRecordMetaData();
		System.out.println("Table Name=" + tablename);
		for(int n=0;n<tableFields.getNumRows();n++)
		{
			Map<String , Object> m = new HashMap<String , Object>();
			for(int i=0;i < tableFields.getNumColumns();i++)
			{
				String name = fieldmeta.getName(i);
				String value = tableFields.getValue(i).toString();
				// OFFSET and LENGTH are stored as Integer because the slicing loop casts them
				// back; the other columns stay strings.
				if (name.equals("OFFSET") || name.equals("LENGTH"))
					m.put(name, Integer.parseInt(value));
				else
					m.put(name, value);
			}
			metainfo.add(m);
			tableFields.nextRow();
		}
		
		JCoTable tableData = exportParaList.getTable("DATA");
		for(int n=0;n<tableData.getNumRows();n++)
		{
			// Each DATA row holds all fields in its first column, so fields are cut from this one
			// string.
			String data = tableData.getValue(0).toString();
			System.out.print("Dump Record " + (n+1) + "(" + data.length() + ") : ");
			for(int i=0;i < metainfo.size();i++)
			{
				if (i>0) System.out.print(", ");
				Map<String , Object> m = metainfo.get(i);
				int offset = (Integer) m.get("OFFSET");
				int length = (Integer) m.get("LENGTH");
				String name = (String) m.get("FIELDNAME");														
				try
				{
					// A field running past the row end prints as null; OFFSET 10 with LENGTH 4
					// needs at least 14 characters, so a 12-character row gives name=null and a
					// 20-character row gives substring(10, 14).
					if ((offset+length) <= data.length())
					{
						String value = data.substring(offset, offset+length);
						System.out.print(name + "=" + value);
					}
					else
					{
						System.out.print(name + "=null");
					}						
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			System.out.println();
			tableData.nextRow();
		}

	}
	
	/**
	 * The FIELDS rows set here limit the result to the columns named in cols.
	 */
	public void dumpTableData(Connection connect,String tablename,List<String> cols)
	{
		List<Map<String,Object>> metainfo = new ArrayList<Map<String,Object>>();
		
		JCoFunction func = connect.getFunction("RFC_READ_TABLE");
		// Field input
		JCoParameterList importParaList = func.getImportParameterList();
		importParaList.setValue("QUERY_TABLE", tablename);
		importParaList.setValue("DELIMITER", "|");
		
		// Get Input Param 
		JCoParameterList exportParaList = null;
		JCoTable tableFields = null;
		try
		{
			exportParaList = func.getTableParameterList();
			tableFields = exportParaList.getTable("FIELDS");
		    // The rows are appended before execute, and the same FIELDS table is read back
		    // afterwards with OFFSET and LENGTH filled in for these columns; an empty cols list
		    // appends nothing.
		    for (String col : cols)
		    {
		        tableFields.appendRow();
		        tableFields.setValue("FIELDNAME", col);
		    }
		} catch (JCoRuntimeException e)
		{
			e.printStackTrace();
			return;
		}
		
		// Execute
		try
		{
			connect.execute(func);
		}
		catch (JCoException e)
		{
			e.printStackTrace();
			return;
		}
		
  //Get Field Info	(with offset and length)		
		JCoRecordMetaData fieldmeta = tableFields.getRecordMetaData();
		System.out.println("Table Name=" + tablename);
		for(int n=0;n<tableFields.getNumRows();n++)
		{
			Map<String , Object> m = new HashMap<String , Object>();
			for(int i=0;i < tableFields.getNumColumns();i++)
			{
				String name = fieldmeta.getName(i);
				String value = tableFields.getValue(i).toString();
				if (name.equals("OFFSET") || name.equals("LENGTH"))
					m.put(name, Integer.parseInt(value));
				else
					m.put(name, value);
			}
			metainfo.add(m);
			tableFields.nextRow();
		}
		
		JCoTable tableData = exportParaList.getTable("DATA");
		for(int n=0;n<tableData.getNumRows();n++)
		{
			String data = tableData.getValue(0).toString();
			// Prints the raw delimited row before its sliced form.
			System.out.println(data);
			
			System.out.print("Dump Record " + (n+1) + "(" + data.length() + ") : ");
			for(int i=0;i < metainfo.size();i++)
			{
				if (i>0) System.out.print(", ");
				Map<String , Object> m = metainfo.get(i);
				int offset = (Integer) m.get("OFFSET");
				int length = (Integer) m.get("LENGTH");
				String name = (String) m.get("FIELDNAME");														
				if ((offset+length) <= data.length())
				{
					String value = data.substring(offset, offset+length);
					System.out.print(name + "=" + value);
				}
				else
				{
					System.out.print(name + "=null");
				}						
			}
			System.out.println();
			tableData.nextRow();
		}
	}
	
	/**
	 * Lists company codes with BAPI_COMPANYCODE_GETLIST, then fetches each code's detail with
	 * BAPI_COMPANYCODE_GETDETAIL; the template comes from this connection's repository, but both
	 * calls run on the "ABAP_AS_WITH_POOL" destination.
	 */
	public void workWithTable()
	{
		try
		{
			// Execute BAPI Function
			JCoFunction function = repos.getFunction("BAPI_COMPANYCODE_GETLIST");		
			JCoDestination destination = JCoDestinationManager.getDestination("ABAP_AS_WITH_POOL");
			
			try
			{
				// execute the function on the backend
				function.execute(destination);
			}
			catch (AbapException e)
			{
				System.out.println(e.toString());
				return;
			}
			
			
			// evaluate export parameter RETURN
			// it is a structure
			JCoStructure returnStructure = function.getExportParameterList().getStructure("RETURN");
			// An empty or "S" RETURN TYPE counts as success; any other type stops with the
			// returned MESSAGE.
			if (!(returnStructure.getString("TYPE").equals("")) && !(returnStructure.getString("TYPE").equals("S")))
			{
				throw new RuntimeException(returnStructure.getString("MESSAGE"));
			}
			
			// evaluate table parameter COMPANYCODE_LIST
			// it is important to set the cursor to first row in 
			// the table before looping to avoid unwanted behaviour
			// but then do not forget to set to the cursor again to first position 
			JCoTable codes = function.getTableParameterList().getTable("COMPANYCODE_LIST");
			for (int i = 0; i < codes.getNumRows(); i++) {
				// setRow positions the cursor so getString reads row i.
				codes.setRow(i);
				System.out.println(codes.getString("COMP_CODE") + '\t'
					+ codes.getString("COMP_NAME"));
			}
			// set cursor to first row
			codes.firstRow();
			
			
			// Execute again to get detail
			for (int i = 0; i < codes.getNumRows(); i++) {
				// A fresh function per code keeps earlier import values and results from carrying
				// over.
				function = destination.getRepository().getFunction("BAPI_COMPANYCODE_GETDETAIL");
				if(function == null)
					throw new RuntimeException("BAPI_COMPANYCODE_GETDETAIL not found in SAP.");
	
				// set value of import parameter COMPANYCODEID
				function.getImportParameterList().setValue("COMPANYCODEID",codes.getString("COMP_CODE"));
				// set active/inactive value of export parameter COMPANYCODE_ADDRESS
				function.getExportParameterList().setActive("COMPANYCODE_ADDRESS", false);
				// execute the function on the backend
				try {
					function.execute(destination);
				} catch (AbapException e) {
					System.out.println(e.toString());
					return;
				}
				// evaluate export parameter RETURN
				// from each function call the RETURN parameter must be evaluated
				// to look whether everything was ok
				returnStructure = function.getExportParameterList().getStructure("RETURN");
				// The detail call also accepts a "W" warning, unlike the list call.
				if (!(returnStructure.getString("TYPE").equals("")) && 
						!(returnStructure.getString("TYPE").equals("S")) &&
						!(returnStructure.getString("TYPE").equals("W")))
				{
					throw new RuntimeException(returnStructure.getString("MESSAGE")); 	
				}

				// evaluate export parameter COMPANYCODE_DETAIL
				// it is a structure
				JCoStructure detail = function.getExportParameterList().getStructure("COMPANYCODE_DETAIL");
				System.out.println(detail.getString("COMP_CODE") + '\t'
					+ detail.getString("COUNTRY") + '\t'
					+ detail.getString("CITY"));
				codes.nextRow();
			}
			
		}catch (Exception e) {
			// Exceptions from the lookups, calls and RETURN checks, including the
			// RuntimeExceptions thrown above, end here and are only printed, so none reach the
			// caller.
			e.printStackTrace();
		} 
	}
}
