/*
 * Queries an SAP system over JCo for function module names and for the parameter metadata of a
 * single function. Each list method runs RFC_FUNCTION_SEARCH with a wildcard name pattern, walks
 * its FUNCTIONS table row by row and returns one name/description map per match. It returns null
 * when the call fails or nothing matches. getBAPIFuncResult executes a named function and prints
 * one of its tables through dumpRecord. The getFunctionMeta pair fills a caller-supplied map with
 * import, export and table parameter descriptions, and the Connection overload turns failures into
 * a "message" entry.
 */
package com.lanmeren.sap.util;

import com.lanmeren.sap.core.Connection;
import com.lanmeren.sap.core.TableAdapterReader;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SapFunction {
	
	// BAPI functions are identified with BAPI prefix and RFC functions are identified with RFC prefix.

	public SapFunction() {
	}
	
	//-----------------------------------------------------------------------------
	public  List <Map <String,String>> getFunctionList (Connection connect, String prefix, boolean bPrint) {
		// The search pattern is prefix followed by "*", so prefix "BAPI_USER" matches every
		// function whose name starts with BAPI_USER.
		JCoFunction func;
		JCoParameterList importParaList;
		
		// search functions by prefix
		func = connect.getFunction("RFC_FUNCTION_SEARCH");
		importParaList = func.getImportParameterList();
		importParaList.setValue( "FUNCNAME", prefix +"*");
		
		// execute the function
		JCoParameterList exportParaList= null;
		try {
			// An execution failure is printed and reported as null, the same result as a search
			// with no matches, so the return value alone does not tell the two apart.
			connect.execute(func);
		} catch (JCoException e) {
			e.printStackTrace();
			return null;
		}

		try {
			// The matches are read from the function's table parameters after execution.
			exportParaList = func.getTableParameterList();
		} catch (JCoRuntimeException e) {
			e.printStackTrace();
			return null;
		}

		JCoTable tableData = exportParaList.getTable("FUNCTIONS");
        // An empty result returns null rather than an empty list, so callers must null-check
        // before iterating.
        if (tableData.getNumRows() == 0) return null;

        List	<Map <String,String>> funclist = new ArrayList <Map <String,String>>();
        // getValue(index) reads the table's current row, so the nextRow call at the bottom of the
        // loop is what advances to the next match.
        for (int n=0; n < tableData.getNumRows(); n++) {
        	// FUNCNAME#GROUPNAME#REMOTE_CALL#UPDATE_TASK#SHORT_TEXT#
        	String funcname = tableData.getValue(0).toString();
        	String desctext = tableData.getValue(4).toString();
        	
        	Map <String,String> m = new HashMap <String,String>();
        	m.put("name", funcname);
        	m.put("description", desctext);
        	funclist.add(m);
        	
        	if (bPrint) {
        		// Numbering is 1-based: the first row prints as "[1] NAME <text>".
        		System.out.println("[" + (n+1) + "] " + funcname + " <" + desctext + ">");
        	}
            tableData.nextRow();
        }

		return funclist;
	}
	
	//-----------------------------------------------------------------------------
	public List <Map <String,String>> getRFCFunctionList (Connection connect, boolean bPrint) {
		JCoFunction func;
		JCoParameterList importParaList;
		
		// search RFC function
		func = connect.getFunction("RFC_FUNCTION_SEARCH");
		importParaList = func.getImportParameterList();
		// This is the same search as getFunctionList with the prefix fixed to RFC, so it behaves
		// like getFunctionList(connect, "RFC", bPrint).
		importParaList.setValue( "FUNCNAME", "RFC*");
		
		// execute the function
		JCoParameterList exportParaList= null;
		try {
			connect.execute(func);
		} catch (JCoException e) {
			e.printStackTrace();
			return null;
		}

		try {
			exportParaList = func.getTableParameterList();
		} catch (JCoRuntimeException e) {
			e.printStackTrace();
			return null;
		}

		JCoTable tableData = exportParaList.getTable("FUNCTIONS");
        if (tableData.getNumRows() == 0) return null;

        List	<Map <String,String>> funclist = new ArrayList <Map <String,String>>();
        for (int n=0; n < tableData.getNumRows(); n++) {
        	// FUNCNAME#GROUPNAME#REMOTE_CALL#UPDATE_TASK#SHORT_TEXT#
        	String funcname = tableData.getValue(0).toString();
        	String desctext = tableData.getValue(4).toString();
        	
        	Map <String,String> m = new HashMap <String,String>();
        	m.put("name", funcname);
        	m.put("description", desctext);
        	funclist.add(m);
        	
        	if (bPrint) {
        		System.out.println("[" + (n+1) + "] " + funcname + " <" + desctext + ">");
        	}
            tableData.nextRow();
        }

		return funclist;
	}
	
	//-----------------------------------------------------------------------------
	public List <Map <String,String>> getBAPIFunctionList (Connection connect, boolean bPrint) {
		JCoFunction func;
		JCoParameterList importParaList;
		
		// search BAPI function
		func = connect.getFunction("RFC_FUNCTION_SEARCH");
		importParaList = func.getImportParameterList();
		// This is equivalent to getFunctionList(connect, "BAPI", bPrint), with the same results
		// and null cases.
		importParaList.setValue( "FUNCNAME", "BAPI*");
		
		// execute the function
		JCoParameterList exportParaList= null;
		try {
			connect.execute(func);
		} catch (JCoException e) {
			e.printStackTrace();
			return null;
		}

		try {
			exportParaList = func.getTableParameterList();
		} catch (JCoRuntimeException e) {
			e.printStackTrace();
			return null;
		}

		JCoTable tableData = exportParaList.getTable("FUNCTIONS");
        if (tableData.getNumRows() == 0) return null;

        List	<Map <String,String>> funclist = new ArrayList <Map <String,String>>();
        for (int n=0; n < tableData.getNumRows(); n++) {
        	// FUNCNAME#GROUPNAME#REMOTE_CALL#UPDATE_TASK#SHORT_TEXT#
        	String funcname = tableData.getValue(0).toString();
        	String desctext = tableData.getValue(4).toString();
        	
        	Map <String,String> m = new HashMap <String,String>();
        	m.put("name", funcname);
        	m.put("description", desctext);
        	funclist.add(m);
        	
        	if (bPrint) {
        		System.out.println("[" + (n+1) + "] " + funcname + " <" + desctext + ">");
        	}
            tableData.nextRow();
        }

		return funclist;
	}

	//-----------------------------------------------------------------------------
	public List <Map <String,String>> getBAPIFunctionList (Connection connect, String pattern, boolean bPrint) {
		JCoFunction func;
		JCoParameterList importParaList;
		
		// search BAPI function
		func = connect.getFunction("RFC_FUNCTION_SEARCH");
		importParaList = func.getImportParameterList();
		// The pattern is inserted after the BAPI_ prefix: pattern "USER" searches "BAPI_USER*".
		// The rest matches getFunctionList.
		importParaList.setValue( "FUNCNAME", "BAPI_" + pattern + "*");
		
		// execute the function
		JCoParameterList exportParaList= null;
		try {
			connect.execute(func);
		} catch (JCoException e) {
			e.printStackTrace();
			return null;
		}

		try {
			exportParaList = func.getTableParameterList();
		} catch (JCoRuntimeException e) {
			e.printStackTrace();
			return null;
		}

		JCoTable tableData = exportParaList.getTable("FUNCTIONS");
        if (tableData.getNumRows() == 0) return null;

        List	<Map <String,String>> funclist = new ArrayList <Map <String,String>>();
        for (int n=0; n < tableData.getNumRows(); n++) {
        	// FUNCNAME#GROUPNAME#REMOTE_CALL#UPDATE_TASK#SHORT_TEXT#
        	String funcname = tableData.getValue(0).toString();
        	String desctext = tableData.getValue(4).toString();
        	
        	Map <String,String> m = new HashMap <String,String>();
        	m.put("name", funcname);
        	m.put("description", desctext);
        	funclist.add(m);
        	
        	if (bPrint) {
        		System.out.println("[" + (n+1) + "] " + funcname + " <" + desctext + ">");
        	}
            tableData.nextRow();
        }

		return funclist;
	}

	//-----------------------------------------------------------------------------	
	public List <Map <String,String>> getBAPIFuncResult (Connection connect, String funcname, String rettable) {
		List <Map <String,String>> data = new ArrayList <Map <String,String>>();
		
		JCoFunction function = connect.getFunction(funcname);
		
		try {
			// No import parameters are set before execution, so the function runs with whatever
			// defaults it has. A JCoException is printed and returns null.
			connect.execute(function);
		} catch (JCoException e) {
			e.printStackTrace();
			return null;
		}
		// rettable must name one of the function's table parameters; it is read after execute so
		// it holds the returned rows.
		JCoTable table = function.getTableParameterList().getTable(rettable) ;
		
		dumpRecord(table);
		return data;
	}
	
	//-----------------------------------------------------------------------------	
	public void dumpRecord(JCoTable table) {
		// Field names come from the table's record metadata and serve as lookup keys into the
		// adapter, so each printed line follows the metadata's field order.
		JCoRecordMetaData fieldmeta = table.getRecordMetaData();
		TableAdapterReader adapter = new TableAdapterReader(table);

		System.out.println("Number of Records: " + adapter.size());
		// adapter.next() at the end of each pass moves on only after all fields are read; a
		// zero-size table prints just the count line.
		for (int i = 0; i < adapter.size(); i++) {
			System.out.print("Record " + (i + 1) + ":");

			Map <String,String> rec = new HashMap <String,String>();
			for (int c = 0; c < fieldmeta.getFieldCount(); c++) {
				// The separator goes before every field except the first, giving "Record 1:A=x,
				// B=y".
				if (c > 0) System.out.print(", ");

				String name = fieldmeta.getName(c);
				String value = adapter.get(name);
				System.out.print(name + "=" + value);
				
				rec.put(name, value);
			}
			System.out.println("");
			adapter.next();
		}
	}

	//-----------------------------------------------------------------------------	
	public JCoFunction getFunction (Connection connect, String funcname) {
		// This delegates to Connection.getFunction with no error handling of its own.
		JCoFunction function = connect.getFunction(funcname);
		return function;
	}	//getFunction
	
	public boolean getFunctionMeta (Connection connect, String func, Map <String, Object> metainfo, boolean bPrint) {
		try{
			// If getFunction yields null, the call on it inside the other overload throws a
			// NullPointerException, which the RuntimeException handler below turns into a message.
			JCoFunction function = connect.getFunction(func);
			if (!getFunctionMeta(function, metainfo, bPrint)) {
				// This overwrites the empty message the other overload stored, so each false
				// return from this method leaves a message entry.
				metainfo.put("message", "Function template not available: " + func);
				return false;
			}
			return true;
		}
		catch(RuntimeException e){
			metainfo.put("message", e.getMessage());
			return false;
		}
	}	//getFunctionMeta
	
	public boolean getFunctionMeta (JCoFunction func, Map <String, Object> metainfo, boolean bPrint) {

		// message is reset first so a reused map does not keep an earlier error; on a null
		// template the method returns before any meta key is written.
		metainfo.put("message", "");
		JCoFunctionTemplate ftemp = func.getFunctionTemplate();
		if(ftemp == null){
			return false;
		}
		
        JCoListMetaData impMeta = ftemp.getImportParameterList();
        JCoListMetaData expMeta = ftemp.getExportParameterList();
        JCoListMetaData tabMeta = ftemp.getTableParameterList();
        
        // Each list holds one map per parameter with keys name, desc, type, length and rectype.
        // All three lists are stored even when empty, so callers can read importmeta, exportmeta
        // and tablemeta after a true return.
        List <Map <String, Object>> importmeta = new ArrayList <Map <String, Object>> ();
        List <Map <String, Object>> exportmeta = new ArrayList <Map <String, Object>> ();
        List <Map <String, Object>> tablemeta = new ArrayList <Map <String, Object>> ();
        
        // IMPORT
        if(impMeta != null){
        	if(bPrint) System.out.println("Import Meta:" + impMeta.toString());
        	int fcount = impMeta.getFieldCount();
        	for(int i = 0; i < fcount; i++){
        		//name, desc, length, rectype, type
        		String name = impMeta.getName(i);
        		String desc = impMeta.getDescription(i);
        		String type = impMeta.getTypeAsString(i);
        		Integer length = Integer.valueOf(impMeta.getLength(i));
        		String rectype = impMeta.getRecordTypeName(i);
        		
        		Map <String, Object> m = new HashMap <String, Object>();
        		m.put("name", name);
        		m.put("desc", desc);
        		m.put("type", type);
        		m.put("length", length);
        		m.put("rectype", rectype);
        		importmeta.add(m);
        	}//for
        }
        metainfo.put("importmeta", importmeta);
        
        //EXPORT
        if(expMeta != null){
        	if(bPrint) System.out.println("Export Meta:" + expMeta.toString());
        	int fcount = expMeta.getFieldCount();
        	for(int i = 0; i < fcount; i++){
        		String name = expMeta.getName(i);
        		String desc = expMeta.getDescription(i);
        		String type = expMeta.getTypeAsString(i);
        		Integer length = Integer.valueOf(expMeta.getLength(i));
        		String rectype = expMeta.getRecordTypeName(i);
        		
        		Map <String, Object> m = new HashMap <String, Object>();
        		m.put("name", name);
        		m.put("desc", desc);
        		m.put("type", type);
        		m.put("length", length);
        		m.put("rectype", rectype);
        		exportmeta.add(m);
        	}//for
        }
        metainfo.put("exportmeta", exportmeta);
        
        //TABLE
        if(tabMeta != null){
        	if(bPrint) System.out.println("Table Meta:" + tabMeta.toString());
        	int fcount = tabMeta.getFieldCount();
        	for(int i = 0; i < fcount; i++){
        		String name = tabMeta.getName(i);
        		String desc = tabMeta.getDescription(i);
        		String type = tabMeta.getTypeAsString(i);
        		Integer length = Integer.valueOf(tabMeta.getLength(i));
        		String rectype = tabMeta.getRecordTypeName(i);
        		
        		//model
        		Map <String, Object> m = new HashMap <String, Object>();
        		m.put("name", name);
        		m.put("desc", desc);
        		m.put("type", type);
        		m.put("length", length);
        		m.put("rectype", rectype);
        		tablemeta.add(m);
        		
        		//detail meta
        		JCoRecordMetaData meta = tabMeta.getRecordMetaData(i);
        		List <Map <String, Object>> tabledetailmeta = new ArrayList <Map <String, Object>> ();
        		for(int j =0; j < meta.getFieldCount(); j++){
        			String field_name = meta.getName(j);
        			String field_desc = meta.getDescription(j);
        			String field_type = meta.getTypeAsString(j);
        			Integer field_length = Integer.valueOf(meta.getLength(j));
        			String field_rectype = meta.getRecordTypeName(j);
        			Map <String, Object> mf = new HashMap <String, Object> ();
            		mf.put("name", field_name);
            		mf.put("desc", field_desc);
            		mf.put("type", field_type);
            		mf.put("length", field_length);
            		mf.put("rectype", field_rectype);
            		tabledetailmeta.add(mf);
        		}
        		
        		// The field list is stored under the table parameter's own name, in the same map
        		// as the fixed keys; for a table called ITEMS, metainfo.get("ITEMS") returns its
        		// fields.
        		metainfo.put(name, tabledetailmeta);
        		
        	}//for
        }
        // tablemeta is written after the loop, so it replaces any per-table entry that used that
        // same name.
        metainfo.put("tablemeta", tablemeta);
		return true;
	}
	
}
