/*
 * Groups runs of adjacent input records that share the same values in the columns marked groupBy,
 * and runs one compiled Groovy script per group to build at most one output record. initialize
 * reads the column metadata and properties, then initTRExpress generates a script that defines
 * globalRule, colRule and, if a filter is set, filterRule, and binds it to this object's scope,
 * input and output collections. run passes each queued record to transform, which buffers records
 * in inputArray until a group key changes. doGroovyScript then loads the buffer into the binding,
 * runs the script and copies the output map into the new record. After input ends, run flushes the
 * last buffered group.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerAbortException;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;

public class GroovyGroupTransformer extends DMTransformer {
	private static Log log = Log.logFor(GroovyGroupTransformer.class);

	private Script groovyScript = null;
	private Binding groovyBinding = null;
	private String scriptFile = "";
	private String filterRule = "";

	private List<Map<String, Object>> inputList = null;
	private Map<String, Object> outputMap = null;

	/**
	 * Stays 0 and is bound once as "first"; "last" and "count" are rebound for every group in
	 * doGroovyScript.
	 */
	private Integer bindVarFirst = 0;
	private Integer bindVarLast = 0;
	private Integer bindVarCount = 0;

	/**
	 * Bound as "scope" once and never cleared here, so a script can carry values from one group to
	 * the next.
	 */
	private Map<String, Object> scopeMap = new HashMap<String, Object>();
	private boolean bDebug = false;
	private boolean bUseFilter = false;
	private int debugOutputRecord = 10;

	/**
	 * Indexes into columnMetaInput of the columns whose groupBy flag is set, in column order;
	 * filled by initialize.
	 */
	private List<Integer> groupBy = new ArrayList<Integer>();
	/**
	 * Records of the current group. Only adjacent records are compared, so equal keys that are
	 * separated by another key form separate groups.
	 */
	private List<IDMRecord> inputArray = new ArrayList<IDMRecord>();

	public GroovyGroupTransformer() {
	}

	public void initialize() throws DMTransformerException {
		// The early return keeps a second call from adding the groupBy indexes again.
		if (initialized)
			return;
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null)
			throw new DMTransformerException(Messages
					.getString("System.Initial.ColumnMetaEmpty"));
		columnMetaOutput = prop.getColumnMetaOutput();
		if (columnMetaOutput == null)
			throw new DMTransformerException(Messages
					.getString("System.Initial.ColumnMetaEmpty"));

		StringBuffer msg = new StringBuffer();
		for (int i = 0; i < columnMetaInput.size(); i++) {
			DMMetaColumn col = columnMetaInput.get(i);
			if (col.groupBy) {
				groupBy.add(new Integer(i));
				if (msg.length() > 0)
					msg.append(", ");
				msg.append(col.columnName);
			}
		}
		
		// Because this rejects an empty groupBy list, the branch in transform that sets bDiff
		// without comparing keys is not reached after initialization.
		if ( groupBy.size() <= 0 ) {
			String error = "No group by column has been selected.";
			throw new DMTransformerException(error);
		}

		if (msg.length() > 0) {
			log.message("Group by column using: " + msg);
		}

		scriptFile = prop.getProperty("GROOVY_SCRIPT");
		String debug = prop.getProperty("DEBUG");

		// Only the exact text "true" turns debug on; "TRUE" or " true" leave it off.
		if (StringUtil.isBlank(debug))
			bDebug = false;
		else if (debug.equals("true"))
			bDebug = true;
		else
			bDebug = false;

		String recordCnt = prop.getProperty("DEBUG_OUTPUT_RECORD");
		// Values above 100 and unparsable text both become 100, e.g. "250" gives 100, "abc" gives
		// 100, and "5" gives 5.
		if (recordCnt != null) {
			try {
				long n = Long.parseLong(recordCnt);
				if (n > 100)
					debugOutputRecord = 100;
				else
					debugOutputRecord = (int) n;
			} catch (Exception e) {
				debugOutputRecord = 100;
			}
		}

		filterRule = prop.getProperty("FILTER_RULE");
		if (filterRule == null)
			filterRule = "";
		else
			filterRule = filterRule.trim();
		// A filter is used only when FILTER_RULE has text left after trimming.
		if (!filterRule.equals(""))
			bUseFilter = true;

		try {
			initTRExpress();
		} catch (CompilationFailedException e) {
			log.error("Initialize transform rule expression error at ["
					+ description + "]");
			throw new DMTransformerException(e);
		}

		initialized = true;
	}

	/**
	 * A null key returns the password unchanged, and so does any value shorter than 16 characters;
	 * only longer values go through Crypto.decrypt.
	 */
	public String getPasswordDecrypt(String password, String descryKey) {
		if (descryKey == null)
			return password;

		if (password.length() >= 16) {
			String decryValue = Crypto.decrypt(password, descryKey);
			return decryValue;
		} else
			return password;
	}

	private void initTRExpress() throws CompilationFailedException {
		GroovyShell shell = new GroovyShell();
		inputList = new ArrayList<Map<String, Object>>();
		outputMap = new HashMap<String, Object>();

		StringBuffer defScript = new StringBuffer();
		defScript.append("def first\n");
		defScript.append("def last\n");
		defScript.append("def count\n");
		defScript.append("def scope\n");
		defScript.append("def input\n");
		defScript.append("def output\n");
		defScript.append("def joinnerpool\n");
		defScript.append("\n");

		// Seeds input with one row of input column names mapped to null, so the binding has a row
		// before any record arrives; doGroovyScript clears it before each run.
		Map<String, Object> m = new HashMap<String, Object>();
		for (DMMetaColumn col : columnMetaInput) {
			m.put(col.columnName, null);
		}
		inputList.add(m);

		for (DMMetaColumn col : columnMetaOutput) {
			outputMap.put(col.columnName, null);
		}

		StringBuffer colscript = new StringBuffer();
		colscript.append("def colRule() { \n");
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			String rule = columnMetaOutput.get(i).rule;
			if (rule == null)
				rule = "";
			else
				rule = rule.trim();

			// An empty rule becomes '' so the generated assignment still compiles and sets the
			// column to an empty string.
			if (rule.length() == 0)
				rule = "''";

			boolean multiline = rule.indexOf('\n') != -1;
			// semicolon is true only when the first ';' isn't the last character: "x=1;x+2"
			// counts, "a+b;" doesn't.
			int idx = rule.indexOf(';');
			boolean semicolon = (idx != -1 && idx != rule.length() - 1);

			colscript.append("output." + columnMetaOutput.get(i).columnName
					+ "=");

			// A rule with a newline or an inner semicolon is wrapped as a closure that is called
			// at once, so the column gets its last expression: "x=1;x+2" becomes output.col={
			// x=1;x+2 }(). A rule that already starts with "{" and ends with ")" is added as is.
			if (!(rule.startsWith("{") && rule.endsWith(")"))
					&& (multiline || semicolon)) {
				colscript.append("{\n").append(rule).append("\n")
						.append("}()\n");
			} else {
				colscript.append(rule).append("\n");
			}
		}
		colscript.append("} \n\n");

		StringBuffer filterScript = new StringBuffer();
		if (bUseFilter) {
			filterScript.append("def filterRule() { \n");
			// isfilter is not declared with def, so the assignment goes to the script binding,
			// where doGroovyScript reads it back after the run.
			filterScript.append("isfilter = ");
			if (filterRule.startsWith("{") && filterRule.endsWith(")")) {
				filterScript.append(filterRule);
				filterScript.append("\n}\n");
			} else {
				filterScript.append("{\n");
				filterScript.append(filterRule);
				filterScript.append("\n}()");
				filterScript.append("\n}\n");
			}
		}

		// The user script becomes the body of globalRule; the field now holds the wrapped text.
		scriptFile = "def globalRule() { \n" + scriptFile + "\n" + "}\n\n";

		defScript.append(scriptFile).append(colscript).append(filterScript);
		// globalRule runs first, then colRule, then filterRule, so the filter sees output values
		// already set by colRule.
		defScript.append("globalRule()\ncolRule()\n");
		if (bUseFilter)
			defScript.append("filterRule()\n");

		System.out.println(defScript.toString());

		groovyScript = shell.parse(defScript.toString());
		// The binding holds the same scopeMap, inputList and outputMap objects, so doGroovyScript
		// can refill them without rebinding.
		groovyBinding = new Binding();
		groovyBinding.setVariable("scope", scopeMap);
		groovyBinding.setVariable("input", inputList);
		groovyBinding.setVariable("output", outputMap);
		groovyBinding.setVariable("first", bindVarFirst);
		groovyBinding.setVariable("joinerpool", DMWrapper.JoinerPool);
		groovyScript.setBinding(groovyBinding);
	}

	public void run() {
		try {
			if (initialized == false)
				initialize();
		} catch (DMTransformerException ex) {
			log.error("Initialize error at transformer plug-in ["
					+ description + "]");
			String s = Messages.getString("System.Initial.Error", getName());
			log.error(s, ex);

			// On initialization failure both queues are closed before the thread stops.
			if (inputQueue[0] != null)
				inputQueue[0].closeRightEnd();
			closeOutputQueue();

			stopFlag = true;
			return;
		}

		startProcessTime = System.currentTimeMillis();

		try {
			while (stopFlag == false) {
				long t1 = System.currentTimeMillis();
				IDMRecord record = getFromQueue();
				long t2 = System.currentTimeMillis();
				readElapsedTime += (t2 - t1);
				// The loop ends only when no record is returned and the input queue's left end is
				// closed.
				if (record == null && inputQueue[0].isLeftEndClosed()) {
					close();
					break;
				}
				IDMRecord newrecord = transform(record);
				long t3 = System.currentTimeMillis();
				transformElapsedTime += (t3 - t2);
				// transform returns null while a group is still being collected or when the group
				// produced no data.
				if (newrecord != null) {
					writeRecord(newrecord);
					long t4 = System.currentTimeMillis();
					writeElapsedTime += (t4 - t3);
				}
			}

			// 处理最后一组累存的数组
			if (inputArray.size() > 0) {
				// The final group never meets a differing key, so it is transformed here once
				// input has ended.
				long t2 = System.currentTimeMillis();
				IDMRecord newrecord = new DMRecord(columnMetaOutput.size());
				doGroovyScript(inputArray, newrecord);
				long t3 = System.currentTimeMillis();
				transformElapsedTime += (t3 - t2);
				if (newrecord.size() > 0) {
					writeRecord(newrecord);
					long t4 = System.currentTimeMillis();
					writeElapsedTime += (t4 - t3);
				}
				inputArray.clear();
			}

		} catch (DMTransformerAbortException e) {
			setError(e);
			log.error(e.getMessage());
		} catch (Exception e) {
			setError(e);
			String msg = Messages.getString("DMTransformer.ExceptionMessage",
					getName(), e.getMessage());
			log.error(msg, e);
		} catch (Throwable t) {
			setError(t);
			String msg = Messages.getString("DMTransformer.ExceptionMessage",
					getName(), t.getMessage());
			log.error(msg, t);
		} finally {
			if (inputQueue[0] != null)
				inputQueue[0].closeRightEnd();
			closeOutputQueue();
		}
		endProcessTime = System.currentTimeMillis();
	}

	public IDMRecord transform(IDMRecord record) throws DMTransformerException {
		
		StringBuffer sbuf = new StringBuffer();
		// The "before" text is only logged together with the "after" text at the end, so records
		// that are just buffered never reach the log.
		if (bDebug && recordCount < (long) debugOutputRecord) {
			String msg = "\nBefore transform record [" + recordCount + "] : ";
			sbuf.append(msg);
			for (int ncol = 0; ncol < columnMetaInput.size(); ncol++) {
				if (ncol > 0)
					sbuf.append(",");
				sbuf.append(columnMetaInput.get(ncol).getColumnName()).append(
						"=");
				sbuf.append(record.getData(ncol));
			}
		}
		
		// The first record after an empty buffer starts a new group and produces no output yet.
		if ( inputArray.size() == 0 ) {
			inputArray.add(record);
			return null;
		}
		
		IDMRecord lastRec = inputArray.get(inputArray.size()-1);
		boolean bDiff = false;
		if ( groupBy.size() > 0 ) {
			for ( int i = 0; i < groupBy.size(); i++ ) {
				Integer n = groupBy.get(i);
				String n1 = lastRec.getData(n);
				String n2 = record.getData(n);
				// Two nulls count as equal, while null against a value differs: keys ("A",null)
				// and ("A",null) stay together, ("A","1") and ("A","2") split.
				if ( n1 == null && n2 != null ) {
					bDiff = true;
					break;
				} else if ( n1 != null && n2 == null ) {
					bDiff = true;
					break;
				} else if ( n1 != null && n1.equals(n2) == false ) {
					bDiff = true;
					break;
				}
			}
		} else 
			bDiff = true;

		if ( bDiff == false ) {
			inputArray.add(record);
			return null;
		}
		
		// The finished group is the buffer before this record; the record then starts the next
		// buffer.
		IDMRecord newrec = new DMRecord(columnMetaOutput.size());
		doGroovyScript(inputArray, newrec);
		if ( bDiff ) {
			inputArray.clear();
			inputArray.add(record);
		}

		if (newrec.size() == 0)
			newrec = null;

		if (bDebug && recordCount < (long) debugOutputRecord) {
			String msg = "\nAfter transform record  [" + recordCount + "] : ";
			sbuf.append(msg);
			if (newrec == null) {
				sbuf.append("This record is null. ");
			} else {
				for (int ncol = 0; ncol < columnMetaOutput.size(); ncol++) {
					if (ncol > 0)
						sbuf.append(",");
					sbuf.append(columnMetaOutput.get(ncol).getColumnName())
							.append("=");
					if (newrec.size() > ncol)
						sbuf.append(newrec.getData(ncol));
				}
			}
			log.message(sbuf.toString());
		}

		return newrec;
	}

	private void doGroovyScript(List<IDMRecord> recordList, IDMRecord newRecord)
			throws DMTransformerException {
		
		// Rebuilds input as one map per buffered record, keyed by input column name and holding
		// the raw data objects.
		inputList.clear();
		for (int i = 0; i < recordList.size(); i++) {
			IDMRecord record = recordList.get(i);
			Map<String, Object> m = new HashMap<String, Object>();
			for (int n = 0; n < columnMetaInput.size(); n++) {
				m.put(columnMetaInput.get(n).columnName, record.getDataObject(n));
			}
			inputList.add(m);
		}

		// For a group of three records, last is 2 and count is 3, while first stays 0.
		bindVarLast = new Integer(inputList.size() - 1);
		bindVarCount = new Integer(inputList.size());
		groovyBinding.setVariable("last", bindVarLast);
		groovyBinding.setVariable("count", bindVarCount);
		try {
			groovyScript.run();

			boolean isFilter = true;
			// With a filter, the script must leave a Boolean in isfilter; its value decides
			// whether output is copied.
			if (bUseFilter)
				isFilter = (Boolean) groovyBinding.getVariable("isfilter");

			if (isFilter == false) {
				recordCountFilterOut++;
				// This only reassigns the local parameter; the caller's record simply receives no
				// data, which transform and run check through its size.
				newRecord = null;
			} else {
				recordCountFilterPass++;
				// Values are added in columnMetaOutput order, so each index in the record matches
				// the output metadata.
				for (DMMetaColumn col : columnMetaOutput) {
					newRecord.addData(outputMap.get(col.columnName));
				}
			}
		} catch (Exception e) {
			// Any failure while running the script is wrapped. In run it is caught, the error is
			// recorded and the queues are closed.
			throw new DMTransformerException(e);
		}
	}

	protected void close() throws DMTransformerException {
	}

	public void uninitialize() {
		if (!initialized)
			return;

		// Cleanup is delegated only for an initialized transformer.
		super.uninitialize();
	}

}
