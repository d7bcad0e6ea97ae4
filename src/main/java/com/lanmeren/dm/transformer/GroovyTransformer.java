/*
 * Turns each input record into an output record by running one Groovy script that is compiled once
 * at initialization. initialize reads the column metadata and properties. initTRExpress then
 * assembles a script from a global block, one assignment per output column and an optional filter
 * expression, and binds shared maps to it. For each record, transform calls doGroovyScript, which
 * loads the input map, runs the script and copies the output map into a new record in
 * output-column order. The scope map lives as long as the transformer, so scripts can keep state
 * from one record to the next.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.license.util.Crypto;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.control.CompilationFailedException;

public class GroovyTransformer extends DMTransformer {
	private static Log log = Log.logFor(GroovyTransformer.class);
	
	private Script groovyScript = null;
	private Binding groovyBinding =null;
	
	private String scriptFile = "";
	private String filterRule = "";
	
	private Map<String,Object> inputMap = null;
	private Map<String,Object> outputMap = null;
	private Map<String,Object> scopeMap = new HashMap<String,Object>();
	
	private boolean bDebug = false;
	private boolean bUseFilter = false;
	private int debugOutputRecord = 10;
	
	@Override
	public void initialize() throws DMTransformerException {
		
		// Returns early on repeat calls, so the script is built and compiled only once.
		if( initialized ) return;
		
		columnMetaInput = prop.getColumnMeta();
		if( columnMetaInput == null ) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		} 

		columnMetaOutput= prop.getColumnMetaOutput();
		if( columnMetaOutput == null ) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		} 
		
		scriptFile = prop.getProperty("GROOVY_SCRIPT");
		
		// Only the exact string "true" turns debug logging on; blank, "TRUE" or any other value
		// leaves it off.
		String debug = prop.getProperty("DEBUG");
		if( StringUtil.isBlank(debug) ) {
			bDebug = false;
		} else if( debug.equals("true") ) {
			bDebug = true;
		} else {
			bDebug = false;
		}
		
		// Caps how many records are logged in debug mode: "500" becomes 100, "5" stays 5, and an
		// unparsable value such as "abc" also becomes 100. Without the property the default of 10
		// stays.
		String recordCnt = prop.getProperty("DEBUG_OUTPUT_RECORD");
		if( recordCnt != null ) {
			try {
				long n = Long.parseLong(recordCnt);
				if( n > 100 ) {
					debugOutputRecord = 100;
				} else {
					debugOutputRecord = (int)n;
				}
			} catch(Exception e) {
				debugOutputRecord = 100;
			}
		}
		
		// A non-blank FILTER_RULE turns filtering on; a value of only whitespace is trimmed to
		// empty and counts as no filter.
		filterRule = prop.getProperty("FILTER_RULE");
		if( filterRule == null ) {
			filterRule = "";
		} else {
			filterRule = filterRule.trim();
		}
		if( ! filterRule.equals("") ) {
			bUseFilter = true;
		}
		
		// Groovy compile errors are logged with this transformer's description and rethrown, which
		// leaves initialized false.
		try {
			initTRExpress();
		    } catch (CompilationFailedException e) {
			log.error( "Initialize transform rule expression error at [" + description + "]" );
			throw new DMTransformerException(e);
		}
		
		initialized = true;
	}

	/**
	 * Returns the password unchanged when no key is given or when it is shorter than 16
	 * characters; longer values are passed to Crypto.decrypt with the key.
	 */
	public String getPasswordDecrypt(String password,String descryKey) {
		if(descryKey ==null)
			return password;
		
		if (password.length()>= 16) {
			String decryValue = Crypto.decrypt(password, descryKey);
			return decryValue;
		}
		return password;
	}
	
	/**
	 * Builds the whole Groovy source and compiles it. The script declares its shared names,
	 * defines globalRule, colRule and optionally filterRule, then calls them in that order on
	 * every run. So the global block runs before the column rules, and the filter runs after the
	 * output values are set.
	 */
	private void initTRExpress() throws CompilationFailedException {
		GroovyShell	shell = new GroovyShell(); 
		
		inputMap = new HashMap<String,Object>();
		outputMap= new HashMap<String,Object>();
		
		StringBuffer defScript = new StringBuffer();
		defScript.append( "def scope\n" );
		defScript.append( "def input\n" );
		defScript.append( "def output\n" );
		defScript.append( "def isfilter\n" );
		defScript.append( "def joinerpool\n" );
		defScript.append("\n");
		
		// Registers every column name as a key; doGroovyScript later walks these input keys to
		// fill in the values.
		for(DMMetaColumn col : columnMetaInput) {
			inputMap.put(col.columnName, null);
		}
		for(DMMetaColumn col : columnMetaOutput) {
			outputMap.put(col.columnName,null);
		}
		
		StringBuffer colscript = new StringBuffer();
		colscript.append( "def colRule() { \n");
		
		for(int i=0;i<columnMetaOutput.size();i++) {
			String rule = columnMetaOutput.get(i).rule;
			if( rule == null ) rule = "";
			else rule = rule.trim();
			// A column with no rule copies the input column of the same name, or becomes the empty
			// string when no such input exists: output column CITY with an input CITY yields
			// output.CITY=input.CITY.
			if( rule.length() == 0 ) {
				if (inputMap.containsKey(columnMetaOutput.get(i).columnName)) {
					rule = "input."+columnMetaOutput.get(i).columnName;
				} else {
					rule = "''";
				}
			}
			// Rules with a newline, or with a semicolon anywhere but the last character, are
			// wrapped in a closure that is called at once, so the value of its last statement is
			// assigned. For example, "a=1; a+2" becomes output.X={ a=1; a+2 }() and gives 3. A
			// rule already shaped like {...}(...) is used as is.
			boolean multiline = rule.indexOf('\n') != -1;
			int idx = rule.indexOf(';');
			boolean semicolon = idx != -1 && idx != rule.length()-1;
			colscript.append("output.").append(columnMetaOutput.get(i).columnName).append("=");
			if( !(rule.startsWith("{") && rule.endsWith(")")) && (multiline || semicolon) ) {
				colscript.append("{\n").append(rule).append("\n").append("}()\n");
			} else {
				colscript.append(rule).append("\n");
			}
		}
		
		colscript.append( "} \n");
		
		
		StringBuffer filterScript = new StringBuffer();
		// The filter expression is wrapped the same way unless it already has the form {...}(...);
		// its value is stored in isfilter.
		if( bUseFilter ) {
			filterScript.append( "def filterRule() { \n" );
			filterScript.append("isfilter = ");
			if( !(filterRule.startsWith("{") && filterRule.endsWith(")")) ) {
				filterScript.append("{\n");
				filterScript.append(filterRule);
				filterScript.append("\n}()");
				filterScript.append("\n}\n");
			} else {
				filterScript.append(filterRule);
				filterScript.append("\n}\n");
			}
		}
		
		// The GROOVY_SCRIPT text becomes the body of globalRule.
		scriptFile = "def globalRule() { \n" + scriptFile + "\n" + "}\n";
		
		defScript.append(scriptFile).append(colscript).append(filterScript);
		defScript.append("globalRule()\ncolRule()\n");
		if(bUseFilter)
			defScript.append("filterRule()\n");
		System.out.println(defScript.toString());
		groovyScript = shell.parse(defScript.toString());
		// The same map instances stay bound for every run, so the script reads and writes them in
		// place; joinerpool exposes the static pool of DMWrapper.
		groovyBinding = new Binding();
		
		groovyBinding.setVariable("scope", scopeMap);
		groovyBinding.setVariable("input", inputMap);
		groovyBinding.setVariable("output", outputMap);
		groovyBinding.setVariable("joinerpool", DMWrapper.JoinerPool);
		groovyScript.setBinding(groovyBinding);
		
	}
	
	@Override
	public IDMRecord transform(IDMRecord record) throws DMTransformerException {
		StringBuffer sbuf = null;
		
		// Debug text is built only for records whose recordCount is below debugOutputRecord; sbuf
		// is created here and finished after the transform.
		if( bDebug && recordCount < debugOutputRecord ) {
			sbuf = new StringBuffer();
			String msg = "\nBefore transform record [" + recordCount + "] : ";
			sbuf.append(msg);
			int ncol;
			for(ncol=0;ncol<columnMetaInput.size(); ncol++) {
				if( ncol > 0 ) sbuf.append(",");
				sbuf.append(this.columnMetaInput.get(ncol).getColumnName()).append("=");
				sbuf.append(record.getData(ncol));
			}
		}
		
		IDMRecord newrec = new DMRecord(columnMetaOutput.size());
		doGroovyScript(record,newrec);
		// A filtered-out record gets no values, so its size stays zero and null is returned; an
		// output layout with no columns also yields null.
		if( newrec.size() == 0 ) {
			newrec = null;
		}

		if( bDebug && recordCount < debugOutputRecord ) {
			String msg = "\nAfter transform record  [" + recordCount + "] : ";
			sbuf.append(msg);
			if( newrec == null ) {
				sbuf.append("This record is null. ");				
			} else {
				int ncol;
				for(ncol=0;ncol<columnMetaOutput.size(); ncol++) {
					if( ncol > 0 ) sbuf.append(",");
					sbuf.append(this.columnMetaOutput.get(ncol).getColumnName()).append("=");
					// Guards against a record that holds fewer values than the output metadata
					// lists.
					if( newrec.size() > ncol ) sbuf.append(newrec.getData(ncol));
				}
			}
			log.message( sbuf.toString() );
		}
		
		return newrec;
	}


	/**
	 * Copies each input column value into inputMap by looking the column up by name, runs the
	 * compiled script and, when the record passes, appends the output map's values in
	 * output-column order. With no filter every record passes. On filter-out nothing is added, and
	 * the caller detects this from the record's zero size. Any script error, including an isfilter
	 * that is not a Boolean, is wrapped in DMTransformerException.
	 */
	private void doGroovyScript(IDMRecord record, IDMRecord newRecord) throws DMTransformerException {
		
		Set<String> colSet = inputMap.keySet();
		for(String colName : colSet) {
			int colIdx = DMRule.findColumn(columnMetaInput, colName);
			inputMap.put(colName, record.getDataObject(colIdx));
		}
		
		try {
			groovyScript.run();
			
			boolean isFilter = true;
			if( bUseFilter ) {
				isFilter = (Boolean)groovyBinding.getVariable("isfilter");
			}
			
			if( ! isFilter ) {
				recordCountFilterOut++;
				newRecord = null;
			} else {
				recordCountFilterPass++;
				for(DMMetaColumn col : columnMetaOutput) {
					newRecord.addData(outputMap.get(col.columnName));
				}
			}
		} catch (Exception e) {
			throw new DMTransformerException(e);
		}
	}

	@Override
	protected void close() throws DMTransformerException {
	}
	
	@Override
	public void uninitialize() {
		// The base cleanup runs only for a transformer that finished initialize.
		if( ! initialized ) return;
		
		super.uninitialize();
	}
}
