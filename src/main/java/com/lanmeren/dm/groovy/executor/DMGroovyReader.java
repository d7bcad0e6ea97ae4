/*
 * Reads a Groovy script from the configured properties and runs it as a reader's data source.
 * initialize() gathers the script, any predefined helper scripts, the delimiter, encoding,
 * database and JDBC settings and the limits, and fails on a missing or illegal delimiter. open()
 * then prepends imports, compiles the script, binds those settings and the counters into it, runs
 * it once, and reads the counters back. With IS_DMRECORD true, the script's result (one IDMRecord
 * or a List of them) is handed out through hasNext()/getNextRecord(); otherwise no records come
 * from here. close() adds the counters to DMContext.
 */
package com.lanmeren.dm.groovy.executor;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.IDMPluginExecutor;
import com.lanmeren.dm.core.IDMPluginFile;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.ast.Variable;

public class DMGroovyReader extends DMReader implements IDMPluginFile, IDMPluginExecutor {
    /**
     * Created in open() and set back to null in close(), so bindings and variable reads are only
     * valid between those calls.
     */
    protected  DMGroovyScriptExecutor executor;
    protected  Set<Variable> variables;
    /**
     * Return value of the last script run; hasNext() and getNextRecord() walk it, and
     * postExecute() may turn it into the return code.
     */
    protected  Object result;
    protected  String script;

    /**
     * When true the script's result is served as records; when false the counters and return code
     * are read from the script and no records come from this reader.
     */
    protected  boolean isDMRecord = false;
    /**
     * Upper bound on records served by hasNext(); 0 means no bound.
     */
    protected  long  limitedRecord = 0;


    /**
     * RUN in this mode (1 = before, 2 = after, 3 = within)
     */
    public int runMode = 1;

        /**
     * data file list
     */
    protected ArrayList<String> dataFileList = new ArrayList<String>();

    /**
     * control file list
     */
    protected ArrayList<String> controlFileList = new ArrayList<String>();

    /**
     * expected record counts read from each data file
     */
    protected ArrayList<Long> dataFileRecordCount = new ArrayList<Long>();

    /**
     * expected file size of each data file
     */
    protected ArrayList<Long> dataFileSize = new ArrayList<Long>();


    /**
     * The delimiter use for parser this data file.
     */
    private String delimiter = "|";
    /**
     * The record start with which line in the data file.
     */
    protected long startRecordLine = 0;

    /**
     * ignored data record error count.
     * TODO:, not implemented yet
     */
    protected long ignoreErrorCount = 0;

    /**
     * data record error count, updated from the Groovy script.
     */
    protected long errorCount = 0;

    /**
     * Run counters; binding() hands their current values to the script and postExecute() reads
     * them back from the script's variables, each defaulting to 0 when unset.
     */
    protected long recordRead = 0;
    protected long recordInsert = 0;
    protected long recordUpdate = 0;
    protected long recordDelete = 0;
    protected long recordError1 = 0;
    protected long recordError2 = 0;
    protected long recordError3 = 0;

    /**
     * The file encoding.
     */
    private String fileEncoding = "";

    /**
     * The database name.
     */
    private String databaseName;

    /**
     * The target table name.
     */
    private String tableName;
    
    /**
     * JDBC driver class of target database.
     */
    private String jdbcDriverClass;

    /**
     * JDBC url of target database.
     */
    private String jdbcURL;

    /**
     * JDBC user id of target database.
     */
    private String jdbcUser;

    /**
     * JDBC password of target database.
     */
    private String jdbcPassword;
    
    /**
     * JDBC db type of target database.
     */
    private String      jdbcType;


    @Override
    public void initialize() throws DMReaderException {
        // Repeated calls after a successful run return at once, so the properties are read only
        // once.
        if (initialized) {
            return; 
        }
        columnMeta = prop.getColumnMeta();
        if (null == columnMeta) {
            columnMeta = new ArrayList<>();
        }
        // GROOVY_SCRIPT takes precedence; SQL_SELECT_STATEMENT is used only when it is blank, and
        // script stays null if both are blank.
        String stemp = prop.getProperty("GROOVY_SCRIPT");
        if (!StringUtil.isBlank(stemp)) {
            script = stemp;
        } else {
            stemp = prop.getProperty("SQL_SELECT_STATEMENT");
            if (!StringUtil.isBlank(stemp)) {    // may be SQL
                script = stemp;
            }
        }
        
        // Load predefined script 
        stemp = prop.getProperty("GROOVY_PREDEFINED_SCRIPTS");
        // A failure to load configured predefined scripts stops initialization.
        if (!StringUtil.isBlank(stemp)) { 
        	try{
            // Helper scripts go in front of the main script so their definitions and imports come
            // before it.
            script = loadPredefinedScrtipt(stemp)+"\n"+script;
        	}catch(DMException e){
        		DMReaderException ex = new DMReaderException(e.getMessage(),e);
	       		 throw ex;
        	}
        }
        
        // Load default predefined scripts If exist.
        stemp = System.getProperty("user.dir") + File.separator + "cfg" + File.separator + "default_predefined_scripts.xml";
        if (!StringUtil.isBlank(stemp)) {
        	try{
            script = loadPredefinedScrtipt(stemp)+"\n"+script;
        	} catch (DMException e) {
        		 DMReaderException ex = new DMReaderException(e.getMessage(),e);
        		 ex.printStackTrace();
        	}
        }
         
        stemp = prop.getProperty("RUN_MODE");
        // An unrecognised RUN_MODE leaves runMode at its default of 1 (before).
        if (!StringUtil.isBlank(stemp)) {
            if (stemp.equalsIgnoreCase("BEFORE")) {
                runMode = 1;
            }
            else if (stemp.equalsIgnoreCase("AFTER")) {
                runMode = 2;
            }
            else if (stemp.equalsIgnoreCase("WITHIN")) {
                runMode = 3;
            } 
        }
        
        stemp = prop.getProperty("LIMITED_RECORD");
        // getPropertyInt is called only when the text is non-empty, so an absent LIMITED_RECORD
        // keeps 0 (no limit).
        if (stemp != null && !stemp.equals("")) {    
            limitedRecord = prop.getPropertyInt("LIMITED_RECORD");
        }
        
        stemp = prop.getProperty("IS_DMRECORD");
        if (!StringUtil.isBlank(stemp)) { 
        	// Boolean.parseBoolean yields true only for "true" in any case; any other text sets
        	// false.
        	isDMRecord = Boolean.parseBoolean(stemp);
        }

        stemp = prop.getProperty("DATABASE");
        if (!StringUtil.isBlank(stemp)) {    
            databaseName = stemp;
        }
        
        stemp = prop.getProperty("TABLE_NAME");
        if (!StringUtil.isBlank(stemp)) {    
            tableName = stemp;
        }
        // With -pushdown the aggregation runs in the database; the pushdown transformer builds its
        // statement from the source table and where clause put here.
        if (Boolean.TRUE.equals(DMContext.get("PUSHDOWN"))) {
            DMContext.put("PUSHDOWN_SOURCE_TABLE", tableName);
            stemp = prop.getProperty("SQL_WHERE_CLAUSE");
            DMContext.put("PUSHDOWN_SOURCE_WHERE", stemp == null ? "" : stemp.trim());
        }
 
 
        jdbcDriverClass = prop.getProperty("JDBC_DRIVER");
        jdbcURL = prop.getProperty("JDBC_URL");
        jdbcUser =  prop.getProperty("JDBC_USERID");
        jdbcPassword =  prop.getProperty("JDBC_PASSWORD");
        jdbcType = prop.getProperty("JDBC_DBTYPE");

        // A delimiter is required even though the script may never read it; missing or empty input
        // stops initialization.
        String deli = prop.getProperty("DELIMITER");
        if (deli == null || deli.equals("")) {
            DMReaderException ex = new DMReaderException(Messages.getString("System.Initial.DelimiterEmpty"));
            throw ex;
        }
                
        // A single character is used as given; longer text goes through
        // StringUtil.getDelimiterString, and an empty result there is rejected as illegal.
        if (1 == deli.length()) 
            delimiter = deli;
        else{
            delimiter = StringUtil.getDelimiterString(deli);
            if (delimiter.equals("")) {
                DMReaderException ex = new DMReaderException(Messages.getString("System.Initial.DelimiterIllegal"));
                throw ex;
            }
        }
        
        log.message("The delimiter is '" + delimiter + "'");
        stemp = prop.getProperty("START_RECORD_LINE");
        if (stemp != null && !stemp.equals("")) {    
            startRecordLine = prop.getPropertyInt("START_RECORD_LINE");
        }
        
        /**
         * file encoding properties.
         */
        stemp = prop.getProperty("ENCODING");
        if (!StringUtil.isBlank(stemp)) { 
        	fileEncoding = stemp;
        }
           
       
        // Set only at the end, so a throw on any earlier check leaves the reader uninitialized and
        // a later call reads everything again.
        initialized = true; 
    }
    
    
    /**
     * Load predefined script.
     * @param filepath path of the predefined scripts XML file
     * @return the imports followed by all predefined scripts
     * @throws DMException if any predefined script fails to compile
     */
    protected String loadPredefinedScrtipt(String filepath) throws DMException {
    	
    	     	
    	// The helper script parses the XML file at the bound path and returns a map from each
    	// script element's name attribute to its text.
    	DMGroovyScriptExecutor exec = new DMGroovyScriptExecutor("def scripts = new XmlParser().parse(text)\ndef map = [:]\nscripts.script.each {map.put(it.'@name', it.text())}\nreturn map\n");
    	
    	 exec.setBinding("text", filepath);
    	 Object obj = exec.execute();
    	 
    	 String error = "";
    	 String preScripts = "";
    	 String imports = "";
    	 
    	 // A non-map result leaves imports and helper scripts empty, so only two newlines are
    	 // returned.
    	 if (obj instanceof Map) {
    		 Map<?, ?> map = (Map<?, ?>) obj; 
    		 Object findImportClassScript = map.get("groovy.imports");
      		 // The "groovy.imports" entry is removed from the map so it is not compiled or
      		 // appended as a helper script; its text is put in front of every helper script when
      		 // compiling.
      		 if(findImportClassScript != null){
    		 imports = findImportClassScript.toString();
             map.remove("groovy.imports");  //Remove this from  script map
    		 }
    		 
    		 for (Object key:  map.keySet()) {
    			 
    			 Object predefine = map.get(key);
    			 
    			//First to check the sytanx,  if anyone  error, throw the DMException.
    			try{
    			 // Each helper is compiled with the imports to check its syntax; every failing one
    			 // is added to the error text so one exception reports them all, and a failing
    			 // helper is left out of preScripts.
    			 exec.compile(imports.toString()+"\n"+predefine.toString());
    			 preScripts = preScripts + "\n"+ predefine.toString();
    			}catch(DMException e){
    				error = error + "[Groovy loadPredefinedScrtipt]["+filepath+"]["+key.toString()+"]"+e.getMessage()+"\n"+ predefine.toString() + "\n";
    			}
    		 } 
    	 } 
    	 if(error.length()>0)
    		 	throw new DMException(error);
    	 
    	return imports + "\n" + preScripts +"\n"; 
    }

    /**
     * Called from open() before compiling; each concat puts its import in front, so the script
     * finally starts with DMQueue, DMKeyColumn, DMRecord, then DMMetaColumn.
     */
    protected void prepend() {

        // nothing to prepend without a script
        if (null == script) {
            return;
        }
        script = "import com.lanmeren.dm.core.DMMetaColumn\n".concat(script);
        script = "import com.lanmeren.dm.core.DMRecord\n".concat(script);
        script = "import com.lanmeren.dm.core.DMKeyColumn\n".concat(script);
        script = "import com.lanmeren.dm.dataqueue.DMQueue\n".concat(script);
    }

    @Override
    public void setProperty(DMProperty prop) {
        super.setProperty(new DMGroovyProperty(prop));
    }

    /**
     * Needs a compiled executor, since setBinding throws when no script is compiled; open()
     * therefore builds the executor first.
     */
    protected void binding() throws DMException {
    	
    	//Only do Set if columnMeta or dataQueue is NOT null.
    	if(null != columnMeta) {
    		executor.setBinding("columnMeta", columnMeta);
    	}
    	
    	if(null != dataQueue) {
    		executor.setBinding("dataQueue", dataQueue);
    	}
    	
        executor.setBinding("limitedRecord", limitedRecord);
        executor.setBinding("delimiter", delimiter);
        executor.setBinding("encoding", fileEncoding);
        executor.setBinding("startRecordLine", startRecordLine);
        executor.setBinding("dataFileList", dataFileList);
        executor.setBinding("databaseName", databaseName);
        executor.setBinding("tableName", tableName);
        executor.setBinding("jdbcURL", jdbcURL);
        executor.setBinding("jdbcDriverClass", jdbcDriverClass);
        executor.setBinding("jdbcUser", jdbcUser);
        executor.setBinding("jdbcPassword", jdbcPassword);
        executor.setBinding("jdbcType", jdbcType);
        
        
        // The counters are bound with their current values so the script can read and update them;
        // postExecute() reads the updated values back.
        executor.setBinding("recordCount", recordCount);
        executor.setBinding("errorCount", errorCount);
        executor.setBinding("recordRead", recordRead);
        executor.setBinding("recordInsert", recordInsert);
        executor.setBinding("recordUpdate", recordUpdate);
        executor.setBinding("recordDelete", recordDelete);
        executor.setBinding("recordError1", recordError1);
        executor.setBinding("recordError2", recordError2);
        executor.setBinding("recordError3", recordError3);
    }

    @Override
    protected void open() throws DMReaderException {
        // Order matters: imports are prepended before parsing and compiling, bindings need the
        // compiled script, and postExecute() needs the finished run.
        prepend();
        DMGroovyScriptParser parser = new DMGroovyScriptParser();
        variables = parser.parseVariable(script);

        try {
            executor = new DMGroovyScriptExecutor(script);
            binding();
        } catch (DMException e) {
            DMReaderException ex = new DMReaderException("[Groovy open error]" + e.getMessage(), e);
            // Return code 101 marks a compile or binding failure; execute() uses the same code for
            // a run failure.
            returnCode = 101;
            throw ex; 
        }
        
        execute();
        postExecute();

    }

    /**
     * execute the script and keep its result.
     */
    protected void execute() throws DMReaderException {
        try {
            long parseTimeStart = System.currentTimeMillis();
            result = executor.execute();

            if (!isDMRecord) {

            }
            // Only successful runs add to parseElapsedTime, since a failing run skips this line.
            parseElapsedTime += System.currentTimeMillis() - parseTimeStart;
        } catch (DMException e) {
            DMReaderException ex = new DMReaderException("[Groovy execute error]" + e.getMessage(), e);
            returnCode = 101;
            throw ex;
        }

    }

    protected void postExecute() throws DMReaderException { 
        try {
            // A variable whose text is not a whole number raises DMException; the stack trace is
            // printed, counters read before it keep their new values and later ones keep their old
            // values.
            errorCount = executor.getVariableLong("errorCount", 0L);
            recordError1 = executor.getVariableLong("recordError1", 0L);
            recordError2 = executor.getVariableLong("recordError2", 0L);
            recordError3 = executor.getVariableLong("recordError3", 0L);
            recordRead = executor.getVariableLong("recordRead", 0L);
            recordInsert = executor.getVariableLong("recordInsert", 0L);
            recordUpdate = executor.getVariableLong("recordUpdate", 0L);
            recordDelete = executor.getVariableLong("recordDelete", 0L);

            if (!isDMRecord) {
                recordCount = executor.getVariableLong("recordCount", 0L);

                //TODO: add result parser
                if (0 == returnCode && null != result && result.toString().matches("\\d{1,9}")) {
                    returnCode = Integer.parseInt(result.toString());
                }
            }
        } catch (DMException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void close() throws DMReaderException {
        executor.close();
 
        // Pushes this run's counters into the shared DMContext totals.
        DMContext.addRecordRead(this.recordCount);
        DMContext.addRecordError3(this.errorCount);
        DMContext.addRecordRead(this.recordRead);
        DMContext.addRecordInsert(this.recordInsert);
        DMContext.addRecordUpdate(this.recordUpdate);
        DMContext.addRecordDelete(this.recordDelete);
        DMContext.addRecordError1(this.recordError1);
        DMContext.addRecordError2(this.recordError2);
        DMContext.addRecordError3(this.recordError3);
        
        executor = null;
    }

    @Override
    public String getDataSourceType() {
        return "db";
    }

    @Override
    protected IDMRecord getNextRecord() throws DMReaderException {
       
        // Relies on hasNext() having been checked first; recordCount doubles as the position in
        // the result.
        if (!isDMRecord) {
            return null;
        }
        // A single record is served once: recordCount goes from 0 to 1 and the next call falls
        // through.
        if (result instanceof IDMRecord && recordCount < 1) {
            recordCount++;
            return (IDMRecord) result;
        }
        if (result instanceof List) {
            // Returns the element at the current count and then advances, so for a three-element
            // list the calls return indexes 0, 1 and 2.
            return (IDMRecord) ((List<?>) result).get((int) recordCount++);
        }

        return null;
    }

    @Override
    protected boolean hasNext() throws DMReaderException {
        // Without IS_DMRECORD the script feeds the queue itself and getNextRecord() returns none.
        if (null == result || !isDMRecord) {
            return false;
        }
        // With LIMITED_RECORD 5, iteration stops after the fifth record even when the list is
        // longer.
        if (0 != limitedRecord && recordCount == limitedRecord) {
            return false;
        }
        if (result instanceof IDMRecord && recordCount < 1) {
            return true;
        }
        if (result instanceof List) {
            if (recordCount < ((List<?>) result).size()) {
                // Iteration stops at the first list element that is not an IDMRecord, even when
                // later elements are.
                if (((List<?>) result).get((int) recordCount) instanceof IDMRecord )
                    return true;
            }
        }
        return false;
    }

    @Override
    public  String getDataFile() {
        // Throws IndexOutOfBoundsException when no data file has been set or added.
        return dataFileList.get(0);
    }

    @Override
    public void setDataFile(String filePath) {
        // The data, count, size and control lists are kept parallel by index; a file set here gets
        // -1 for count and size and an empty control file.
        if (dataFileList.size() == 0) {
            dataFileList.add(filePath);
            dataFileRecordCount.add(new Long(-1));
            dataFileSize.add(new Long(-1));
            controlFileList.add("");        // no control file from directly call

        } else {
            // Replaces only the first entry, and clears its count, size and control file so
            // nothing from the previous file is kept.
            dataFileList.set(0, filePath);
            dataFileRecordCount.set(0, new Long(-1));
            dataFileSize.set(0, new Long(-1));
            controlFileList.set(0, "");        // no control file from directly call
        }
    }

    @Override
    public  int addDataFile(String file) {
        dataFileList.add(file);
        dataFileRecordCount.add(new Long(-1));
        dataFileSize.add(new Long(-1));
        controlFileList.add("");        // no control file from directly call

        // Returns the new list size, one more than the index of the added file: the first add
        // returns 1.
        return dataFileList.size();
    }

    @Override
    public  int addDataFile(String file, Long count, Long size) {
        dataFileList.add(file);
        dataFileRecordCount.add(count);
        dataFileSize.add(size);
        controlFileList.add("");        // no control file from directly call

        return dataFileList.size();
    }

    @Override
    public void setDataFileRecordCount(int n, Long count) {
        // n is a zero-based index into the parallel lists; a value outside them throws
        // IndexOutOfBoundsException.
        dataFileRecordCount.set(n, count);
    }

    @Override
    public void setDataFileSize(int n, Long size) {
        dataFileSize.set(n, size);
    }
    
    @Override
    public void setControlFile(int n, String controlFile) {
        controlFileList.set(n, controlFile);
    }

    @Override
    public int getRunMode() {
        return this.runMode;
    }
}
