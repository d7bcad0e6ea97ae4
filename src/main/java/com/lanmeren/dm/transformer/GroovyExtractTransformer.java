/*
 * Runs a user Groovy script for each input record instead of per-column rules. initialize reads
 * the metadata, the debug settings and the script text. initTRExpress wraps the GROOVY_SCRIPT text
 * in a globalRule method after the GROOVY_TYPE functions and compiles it once. run pulls records
 * and hands each one to transforms, which fills the shared input map and calls globalRule. The
 * script emits zero or more rows through the outputList binding, each written at once, and close
 * calls the script's close method when input ends.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerAbortException;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;

public class GroovyExtractTransformer extends DMTransformer {
	private static Log log = Log.logFor(GroovyExtractTransformer.class);
	private Script groovyScript = null;
	private String functionScript = null;

	private Binding groovyBinding = null;

	private String scriptFile = "";

	/**
	 * Reused for every record: doGroovyScript clears and refills it, and it is bound to the script
	 * as input.
	 */
	private Map<String, Object> inputMap = null;
	private OL outputList = null;

	/**
	 * Bound as scope. Nothing here clears it, so values the script stores stay there from one
	 * record to the next.
	 */
	private Map<String, Object> scopeMap = new HashMap<String, Object>();
	
	private boolean bDebug = false;
	private int debugOutputRecord = 10;

	/**
	 * Init transformer properties.
	 */
	@Override
	public void initialize() throws DMTransformerException {
		if (initialized)
			return;

		// Get column metadata, -- input & output
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			throw new DMTransformerException(
					Messages.getString("System.Initial.ColumnMetaEmpty"));
		}

		columnMetaOutput = prop.getColumnMetaOutput();
		if (columnMetaOutput == null) {
			throw new DMTransformerException(
					Messages.getString("System.Initial.ColumnMetaEmpty"));
		}
		// A missing property concatenates as the text null in initTRExpress, so globalRule's body
		// becomes that literal.
		scriptFile = prop.getProperty("GROOVY_SCRIPT");
		
		// Get debug flag
		String debug = prop.getProperty("DEBUG");
		if (StringUtil.isBlank(debug)) {
			bDebug = false;
		} else {
			if (debug.equals("true")) {
				bDebug = true;
			} else {
				bDebug = false;
			}
		}

		// Same rule as in DefaultTransformer: anything above 100, or unparseable text, becomes
		// 100.
		String recordCnt = prop.getProperty("DEBUG_OUTPUT_RECORD");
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

		functionScript = prop.getProperty("GROOVY_TYPE");
		if (functionScript == null) {
			functionScript = "";
		} else {
			functionScript = functionScript.trim();
		}
		// The appended methodMissing makes a call to an undefined script method return null
		// instead of failing. This also covers close() when the script defines no close method.
		functionScript += ";\n" + "def methodMissing(String name, args) { return null; }";

		// Initialize each expression
		try {
			initTRExpress();
		} catch (CompilationFailedException e) {
			log.error("Initialize transform rule expression error at ["
					+ description + "]");
			// Only compilation failures are wrapped here; any other exception from initTRExpress
			// propagates unchanged.
			throw new DMTransformerException(e);
		}
		initialized = true;
	}

	/**
	 * Initialize expressions.
	 */
	private void initTRExpress() throws CompilationFailedException
	{
		GroovyShell shell = new GroovyShell();

		inputMap = new HashMap<String, Object>();
		outputList = new OL();

		StringBuffer defScript = new StringBuffer();

		defScript.append("import com.lanmeren.dm.core.DMMetaColumn\n");
		defScript.append("import com.lanmeren.dm.core.DMRecord\n");
		defScript.append("import com.lanmeren.dm.core.DMKeyColumn\n");
		defScript.append("import com.lanmeren.dm.dataqueue.DMQueue\n");
		defScript.append("import com.lanmeren.util.Log\n");

		defScript.append(functionScript);
		defScript.append("\n");

		defScript.append("def scope\n");
		defScript.append("def input\n");
		defScript.append("def outputList\n\n");

		inputMap = new HashMap<String, Object>();

		for (DMMetaColumn col : columnMetaInput) {
			inputMap.put(col.columnName, null);
		}

		// For example, GROOVY_SCRIPT "outputList.add(input)" becomes "def globalRule()
		// {\noutputList.add(input)\n}".
		scriptFile = "def globalRule() { \n" + scriptFile + "\n" + "}\n\n";

		defScript.append(scriptFile);

		System.out.println(defScript.toString());

		groovyScript = shell.parse(defScript.toString());

		groovyBinding = new Binding();

		groovyBinding.setVariable("scope", scopeMap);
		groovyBinding.setVariable("input", inputMap);
		groovyBinding.setVariable("outputList", outputList);
		groovyBinding.setVariable("log", log);
		// Binds the first output queue, so outputQueue must be set before initialize runs.
		groovyBinding.setVariable("dataQueue", outputQueue[0]);

		groovyScript.setBinding(groovyBinding);

	}

	@Override
	public void run() {
		// init plugin
		try {
			if (!initialized) {
				this.initialize();
			}
		} catch (DMTransformerException ex) {
			log.error("Initialize error at transformer plug-in ["
					+ this.description + "]");
			String s = Messages.getString("System.Initial.Error", this.getName());
			log.error(s, ex);
			// When initialization fails, both queue ends are closed and stopFlag is set, so
			// downstream readers see the end of data.
			if(inputQueue[0] != null)
				inputQueue[0].closeRightEnd();
			closeOutputQueue();
			stopFlag = true;
			return;
		}

		startProcessTime = System.currentTimeMillis();
		try {
			while (!stopFlag) {
				long t1 = System.currentTimeMillis();
				IDMRecord record = getFromQueue();
				long t2 = System.currentTimeMillis();
				this.readElapsedTime += t2 - t1;
				// The loop ends, and the script's close runs, only when the queue returns null
				// after its left end is closed.
				if (record == null && inputQueue[0].isLeftEndClosed()) {
					this.close();
					break;
				}

				this.transforms(record);
				long t3 = System.currentTimeMillis();
				// This span includes the time spent writing inside the script; OL.add subtracts
				// that time back out.
				this.transformElapsedTime += (t3 - t2);
			}
		} catch (DMTransformerAbortException e) {
			setError(e);
			log.error(e.getMessage());
		} catch (Exception e) {
			setError(e);
			String msg = Messages.getString("DMTransformer.ExceptionMessage",
					this.getName(), e.getMessage());
			log.error(msg, e);
		} catch (Throwable t) {
			setError(t);
			String msg = Messages.getString("DMTransformer.ExceptionMessage",
					this.getName(), t.getMessage());
			log.error(msg, t);
		} finally {
			if(inputQueue[0] != null)
				inputQueue[0].closeRightEnd();
			closeOutputQueue();
		}
		this.endProcessTime = System.currentTimeMillis();

	}

	/**
	 * Not used; records are handled by transforms(IDMRecord).
	 */
	@Override
	public IDMRecord transform(IDMRecord record)
			throws DMTransformerException {
		return null;
	}
	

	/**
	 * The debug text is assembled and logged here when debug is on.
	 */
	public void transforms(IDMRecord record) throws DMTransformerException {
		StringBuffer sbuf = new StringBuffer();
		// Uses < rather than <=, so with debugOutputRecord 10, recordCount values below 10 are
		// logged.
		if (bDebug && recordCount < this.debugOutputRecord) {
			String msg =  "\nBefore transform record [" + recordCount + "] : ";
			sbuf.append(msg); 
	
			for (int ncol = 0; ncol < this.columnMetaInput.size(); ncol++) {
				if (ncol > 0) {
					sbuf.append(",");
				}
				sbuf.append(columnMetaInput.get(ncol).getColumnName())
						.append("=");
				sbuf.append(record.getData(ncol));
			}
			log.message(sbuf.toString());
		}
		
		doGroovyScript(record);
	}	

	
	private void doGroovyScript(IDMRecord record) throws DMTransformerException {
		inputMap.clear();

		for (int n = 0; n < columnMetaInput.size(); n++) {
			// Values are keyed by column name; if two input columns share a name, the later one
			// wins.
			inputMap.put(columnMetaInput.get(n).columnName,
					record.getDataObject(n));
		}

		try {
			groovyScript.invokeMethod("globalRule", null);
		} catch (RuntimeException e) {
			// a transformer error raised from the script is propagated as it is, any other as its cause
			if (e.getCause() != null
					&& (e.getCause() instanceof DMTransformerException)) {
				// OL.add wraps write failures in RuntimeException so they can cross the script,
				// and this unwraps them back to the original exception.
				throw (DMTransformerException) e.getCause();
			}
			throw new DMTransformerException(e);
		} catch (Exception e) {
			throw new DMTransformerException(e);
		}
	}

	@Override
	protected void close() throws DMTransformerException {
		groovyScript.invokeMethod("close", null);
	}

	@Override
	public void uninitialize() {
		if (!initialized)
			return;
		super.uninitialize();
	}

	/**
	 * add(Map) builds a row in output column order by name, so any key the map lacks becomes null.
	 * add(IDMRecord) writes the record as it is. Null arguments are ignored. Each write's time
	 * moves from transformElapsedTime to writeElapsedTime.
	 */
	public class OL {
		void add(Map<String, Object> value) {
			if (value == null) {
				return;
			}
			IDMRecord newRecord = new DMRecord();

			for (DMMetaColumn col : columnMetaOutput) {
				newRecord.addData(value.get(col.columnName));
			}

			long t0 = System.currentTimeMillis();
			try {
				writeRecord(newRecord);
			} catch (DMTransformerException e) {
				throw new RuntimeException(e);
			}
			long writeTime = System.currentTimeMillis() - t0;
			GroovyExtractTransformer.this.writeElapsedTime += writeTime;
			GroovyExtractTransformer.this.transformElapsedTime -= writeTime;
		}
		
		void add(IDMRecord newRecord) {
			if (newRecord == null) {
				return;
			}
			
			long t0 = System.currentTimeMillis();
			try {
				writeRecord(newRecord);
			} catch (DMTransformerException e) {
				throw new RuntimeException(e);
			}
			long writeTime = System.currentTimeMillis() - t0;
			GroovyExtractTransformer.this.writeElapsedTime += writeTime;
			GroovyExtractTransformer.this.transformElapsedTime -= writeTime;
		}
	}
}
