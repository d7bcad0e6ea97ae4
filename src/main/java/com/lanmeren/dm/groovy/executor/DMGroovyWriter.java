/*
 * Runs a user Groovy script as a data writer, driving it through a DMGroovyScriptExecutor. The
 * script must define executeScript, initScript and uninitScript. initialize builds the script text
 * from the default predefined scripts, any configured predefined scripts and GROOVY_SCRIPT. open
 * runs the script with column metadata, the data queue and record counters bound, then calls
 * initScript. With IS_DMRECORD set, writeRecord binds each record as dmrecord and calls
 * executeScript; otherwise write calls executeScript once. Counters and a numeric return code are
 * read back from script variables after each call, and close adds the counters to DMContext before
 * uninitScript runs and the executor is dropped.
 */
package com.lanmeren.dm.groovy.executor;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * DMGroovyWriter is a base class for Groovy writer
 */
public abstract class DMGroovyWriter extends DMWriter {

    /**
     * Created in open from the assembled script and set back to null in close; write and close
     * treat null as "not open" and do nothing.
     */
    protected DMGroovyScriptExecutor executor;

    /**
     * Return value of the latest execute or invokeMethod call; updateReturnCode turns it into
     * returnCode.
     */
    private Object result;

    /**
     * Final layout is the default predefined scripts, then the configured predefined scripts, then
     * GROOVY_SCRIPT, joined by newlines.
     */
    private String script;
    /**
     * Set from IS_DMRECORD; when true executeScript runs once per record in writeRecord, otherwise
     * once per write call.
     */
    private boolean isDMRecord = false;

    /**
     * Bound into the script before each call and read back after it; close adds the final value to
     * DMContext.
     */
    private long recordRead = 0;
    protected long recordError3 = 0;

    protected static final String INVOKE_METHOD_EXECUTE_SCRIPT_NAME = "executeScript";
    protected static final String INVOKE_METHOD_INIT_SCRIPT_NAME = "initScript";
    protected static final String INVOKE_METHOD_UNINIT_SCRIPT_NAME = "uninitScript";

    protected void invokeInitScript() throws DMWriterException {
        invokeMethod(INVOKE_METHOD_INIT_SCRIPT_NAME);
    }

    protected void invokeUninitScript() throws DMWriterException {
        invokeMethod(INVOKE_METHOD_UNINIT_SCRIPT_NAME);
    }

    @Override
    protected void close() throws DMWriterException {

        // This also makes a second close, or a close after a failed open, do nothing.
        if(null == executor){
            return;
        }

        // postExecute must run first so that the final counters and return code are read from the
        // script before they are added to DMContext; uninitScript must run before the executor is
        // closed.
        postExecute();

        DMContext.addRecordRead(recordRead);
        DMContext.addRecordInsert(recordInsert);
        DMContext.addRecordUpdate(recordUpdate);
        DMContext.addRecordDelete(recordDelete);
        DMContext.addRecordError1(recordError1);
        DMContext.addRecordError2(recordError2);
        DMContext.addRecordError3(recordError3);

        invokeUninitScript();
        executor.close();
        executor = null;
    }

    @Override
    protected void writeRecord(IDMRecord record) throws DMWriterException {

        // In script mode records are not handled here; write runs executeScript once instead.
        if(isDMRecord){
            try {
                binding4WriteRecord(record);
                invokeMethod(INVOKE_METHOD_EXECUTE_SCRIPT_NAME);
                updateReturnCode();
                updateReturnValues();
            } catch (DMException e) {
                DMWriterException ex = new DMWriterException("[Groovy writeRecord error]" + e.getMessage(), e);
                throw ex;
            }

            // A positive code stops the write, e.g. a script returning 2. updateReturnCode only
            // fills a zero code, so once a code is set every later record also throws.
            if(returnCode > 0){
                DMWriterException ex = new DMWriterException("[Groovy writeRecord error] returnCode = " + returnCode);
                throw ex;
            }
        }
    }

    @Override
    protected void write() throws DMWriterException {

        if(null == executor){
            return;
        }

        if(isDMRecord){
            super.write();
        }else{
            // Script mode: a single executeScript call handles the whole write.
            invokeMethod(INVOKE_METHOD_EXECUTE_SCRIPT_NAME);
        }
    }

    @Override
    public void initialize() throws DMWriterException {

        // Repeated calls return early, so the script text is assembled only once.
        if (initialized) {
            return;
        }

        columnMeta = prop.getColumnMeta();
        if (columnMeta == null) {
            // An empty list replaces null so later steps never see a null columnMeta.
            columnMeta = new ArrayList<>();
        }

        String stemp = prop.getProperty("GROOVY_SCRIPT");
        if(StringUtil.isBlank(stemp) == false){

            this.script = stemp + "\n";  // empty line to ensure file's last line works

            // if lacking of required methods, it will not be able to run.
            if(isValidScript(script) == false){
                throw new DMWriterException(Messages.getString("DMWriter.1", this.getClass())
                        + " \n\tInvalid script: missing required methods" + ": "
                        + INVOKE_METHOD_EXECUTE_SCRIPT_NAME + ", "
                        + INVOKE_METHOD_INIT_SCRIPT_NAME + ", "
                        + INVOKE_METHOD_UNINIT_SCRIPT_NAME);
            }
        }

        stemp = prop.getProperty("GROOVY_PREDEFINED_SCRIPTS");
        if(StringUtil.isBlank(stemp) == false){
            try {
                // Prepending puts the library before the user script: with user script U and
                // configured library P the text becomes P, newline, U.
                this.script = loadPredefinedScrtipt(stemp) + "\n" + this.script;
            } catch (DMException e) {
                DMWriterException ex = new DMWriterException(e.getMessage(), e);
                // A failure to load configured predefined scripts stops initialization.
                throw ex;
            }
        }

        // The default library file is prepended last, so it ends up at the very start. Unlike a
        // configured library, a failure to load it is only printed and initialization continues.
        stemp = System.getProperty("user.dir")
                + File.separator + "cfg"
                + File.separator + "default_predefined_scripts.xml";
        if(StringUtil.isBlank(stemp) == false){
            try {
                this.script = loadPredefinedScrtipt(stemp) + "\n" + this.script;
            } catch (DMException e) {
                DMWriterException ex = new DMWriterException(e.getMessage(), e);
                ex.printStackTrace();
            }
        }

        stemp = prop.getProperty("IS_DMRECORD");
        if(StringUtil.isBlank(stemp) == false){
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other
            // non-blank value selects script mode.
            isDMRecord = Boolean.parseBoolean(stemp);
        }

        // The subclass hook runs before initialized is set, so if it throws, a later initialize
        // call starts over.
        initializeAdditional();

        initialized = true;
    }

    private boolean isValidScript(String script) {
        // DMGroovyScriptParser lists the method names it finds in the text; the script counts as
        // valid only if all three hook names are among them.
        DMGroovyScriptParser parser = new DMGroovyScriptParser();
        Set<String> methods = parser.parseMethod(script);
        return methods.contains(INVOKE_METHOD_EXECUTE_SCRIPT_NAME)
                && methods.contains(INVOKE_METHOD_INIT_SCRIPT_NAME)
                && methods.contains(INVOKE_METHOD_UNINIT_SCRIPT_NAME);
    }

    protected abstract void initializeAdditional() throws DMWriterException;

    protected String loadPredefinedScrtipt(String filepath) throws DMException {
        // The helper script parses the XML named by the text binding and maps each script
        // element's name attribute to its text. A Groovy [:] literal is a LinkedHashMap, so
        // entries keep document order, and a repeated name keeps its first position but takes the
        // last text.
        DMGroovyScriptExecutor exec = new DMGroovyScriptExecutor("def scripts = new XmlParser().parse(text)\ndef map = [:]\nscripts.script.each {map.put(it.'@name', it.text())}\nreturn map\n");
        exec.setBinding("text", filepath);
        Object obj = exec.execute();
        String error = "";
        String preScripts = "";
        String imports = "";
        if(obj instanceof Map<?, ?>){
            Map<?, ?> map = (Map<?, ?>) obj;

            // groovy.imports is taken out of the map and put before every compile and before the
            // result, so the other entries can rely on those imports.
            Object findImportClassScript = map.get("groovy.imports");
            if( findImportClassScript != null){
                imports = findImportClassScript.toString();
                map.remove("groovy.imports");
            }

            // Each entry is compiled on its own. Valid entries are appended, and failures are
            // gathered so that one exception reports every bad entry; any failure discards the
            // whole result.
            for(Object key :map.keySet()){
                Object predefine = map.get(key);
                try {
                    // compile to validate; failures are collected into the error message
                    exec.compile(imports.toString() + "\n" + predefine.toString());
                    preScripts += "\n" + predefine.toString();
                } catch (DMException e) {
                    error += "[Groovy loadPredefinedScrtipt]["+ filepath +"][" + key.toString() + "]" + e.getMessage() +"\n" + predefine.toString() + "\n";
                }
            }
        }

        if(error.length() > 0){
            throw new DMException(error);
        }
        // The result is the imports, a newline, each valid entry preceded by a newline, and a
        // final newline; a result that is not a map gives just two newlines.
        return imports + "\n" + preScripts + "\n";
    }

    @Override
    public void setProperty(DMProperty prop) {
        // The parent receives a DMGroovyProperty built from prop, not prop itself.
        super.setProperty(new DMGroovyProperty(prop));
    }

    /**
     * Called from open after the executor exists and before the script body runs, so top-level
     * script code and initScript already see these variables.
     */
    protected void preExecuteBinding() throws DMException {
        if (columnMeta != null) {
            executor.setBinding("columnMeta", columnMeta);
        }
        if(dataQueue!=null){
            executor.setBinding("dataQueue",dataQueue);
        }

        bindingReturnValues();

        preExecuteBindingAdditional();
    }

    protected abstract void preExecuteBindingAdditional() throws DMException;

    protected void binding4WriteRecord(IDMRecord record) throws DMException {
        // Rebinding the counters for each record lets the script see the totals that
        // updateReturnValues read back after the previous record.
        executor.setBinding("dmrecord", record);
        bindingReturnValues();
    }

    protected void bindingReturnValues() throws DMException {
        executor.setBinding("readElapsedTime", readElapsedTime);
        executor.setBinding("writeElapsedTime", writeElapsedTime);

        executor.setBinding("recordCount", recordCount);
        executor.setBinding("recordRead", recordRead);
        executor.setBinding("recordInsert", recordInsert);
        executor.setBinding("recordUpdate", recordUpdate);


        // Both delete names get the same value, so updateReturnValues can tell which one the
        // script changed.
        executor.setBinding("recovrdDelete", recordDelete);
        executor.setBinding("recordDelete", recordDelete);

        executor.setBinding("recordError1", recordError1);
        executor.setBinding("recordError2", recordError2);
        executor.setBinding("recordError3", recordError3);
    }

    @Override
    protected void open() throws DMWriterException {
        try {
            // The order is fixed: create the executor, bind variables, run the script body, then
            // call initScript. Any DMException sets code 101.
            executor = new DMGroovyScriptExecutor(this.script);
            preExecuteBinding();
            execute();
            invokeInitScript();
        } catch (DMException e) {
            DMWriterException ex = new DMWriterException("[Groovy open error]" + e.getMessage(), e);
            returnCode = 101;
            throw ex;
        }
    }

    /**
     * execute DMGroovyScriptExecutor
     *
     * @throws DMWriterException
     */
    protected void execute() throws DMWriterException {
        try {
            // Runs the script's top-level code; its return value becomes result.
            result = executor.execute();
        } catch (DMException e) {
            DMWriterException ex = new DMWriterException("[Groovy execute error]" + e.getMessage(), e);
            returnCode = 101;
            throw ex;
        }
    }

    protected void invokeMethod(String methodName, Object... args) throws DMWriterException {
        try{
            // Calls a method defined in the script by name; its return value replaces result.
            result = executor.invokeMethod(methodName, args);
        }catch(DMException e){
            DMWriterException ex = new DMWriterException("[Groovy invokeMethod error]" + e.getMessage(), e);
            returnCode = 101;
            throw ex;
        }
    }

    protected void postExecute() throws DMWriterException {
        try{
            if(!isDMRecord){
                // In script mode the script reports its own timings through these variables, and a
                // missing variable counts as 0. In record mode the timings are left unchanged.
                Object obj = executor.getVariable("readElapsedTime");
                readElapsedTime = null == obj ? 0 : Long.parseLong(obj.toString());
                obj = executor.getVariable("writeElapsedTime");
                writeElapsedTime = null == obj ? 0 : Long.parseLong(obj.toString());
            }

            updateReturnCode();
            updateReturnValues();
        } catch (DMException e) {
            DMWriterException ex = new DMWriterException("[Groovy postExecute error]" + e.getMessage(), e);
            throw ex;
        }
    }

    protected void updateReturnCode() throws DMWriterException{
        // Only a code that is still zero is replaced, and only when the result text is 1 to 9
        // digits, which always fits in an int. For example, a result of 3 sets the code to 3,
        // while "-1" or a 10-digit value leaves it at 0.
        if(0 == returnCode
                && result != null
                && result.toString().matches("\\d{1,9}")){
            returnCode = Integer.parseInt(result.toString());
        }
    }

    protected void updateReturnValues() throws DMWriterException {
        try {
            // Each counter falls back to 0 when the script no longer holds the variable.
            recordError1 = executor.getVariableLong("recordError1", 0L);
            recordError2 = executor.getVariableLong("recordError2", 0L);
            recordError3 = executor.getVariableLong("recordError3", 0L);

            recordCount = executor.getVariableLong("recordCount", 0L);
            recordRead = executor.getVariableLong("recordRead", 0L);
            recordInsert = executor.getVariableLong("recordInsert", 0L);
            recordUpdate = executor.getVariableLong("recordUpdate", 0L);

            // the script may set either recordDelete or the misspelled recovrdDelete
            Long recordDeleteOriginal = executor.getVariableLong("recordDelete", 0L);
            // With 5 bound to both names: if the script sets recordDelete to 7, recovrdDelete
            // still reads 5, so the result is 7; if it sets recovrdDelete to 9, the result is 9.
            Long recordDeleteTypo = executor.getVariableLong("recovrdDelete", recordDelete);
            recordDelete = recordDeleteTypo.longValue() == recordDelete
                    ? recordDeleteOriginal : recordDeleteTypo;
        } catch (DMException e) {
            DMWriterException ex = new DMWriterException("[Groovy updateReturnValues error]" + e.getMessage(), e);
            throw ex;
        }
    }
}
