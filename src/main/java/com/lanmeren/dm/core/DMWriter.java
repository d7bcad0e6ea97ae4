/*
 * Runs a writer plug-in as a thread: records are pulled from the data queue and passed one at a
 * time to the subclass's writeRecord. run() calls initialize() if needed, then open(), then the
 * write loop, and in a finally closes the data queue's right end and calls close(). Failures from
 * open and write are caught, logged and stored with setError instead of propagating. When the
 * failure wraps an SQLException, the cause is unwrapped so its SQL state and code are logged. The
 * write loop adds up recordCount and the read and write elapsed times for the process-time
 * reports. Helpers for date parsing, command-line splitting and newline trimming are there for
 * subclasses.
 */
package com.lanmeren.dm.core;

import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.metadata.IJDBCMetadata;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class DMWriter extends DMPlugin implements Runnable {
    protected static Log log = Log.logFor(DMWriter.class);

    /**
     * Sizes of the input and output queue slot arrays; setInputQueue or setOutputQueue with an
     * index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
     */
    public static final int MAXIMUM_INPUT_QUEUE_NUMBER = 16;
    public static final int MAXIMUM_OUTPUT_QUEUE_NUMBER = 16;

    /**
     * Queue that getFromQueue reads from without a null check, so setDataQueue must be called
     * before run(); runInitialization, run and interrupt close its ends when it is set.
     */
    protected DMQueue dataQueue = null;
    /**
     * Indexed queue slots filled by the setters below; the one-argument setters use slot 0.
     */
    protected DMQueue[] inputQueue = null;
    protected DMQueue[] outputQueue = null;

    protected long recordInsert = 0;
    protected long recordError1 = 0;
    protected long recordError2 = 0;
    protected long recordUpdate = 0;
    protected long recordDelete = 0;
    /**
     * Positions must match the record's data indexes, because getKeyValue pairs columnMeta.get(i)
     * with record.getData(i); null sends getKeyValue straight to the record's own key columns.
     */
    protected List<DMMetaColumn> columnMeta = null;

    /**
     * getDate and getDateTime pick one of these by the input's length and the character at index
     * 4; sdf7 and sdf8 also need a '.' at index 19.
     */
    protected SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
    protected SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
    protected SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
    protected SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy/MM/dd");
    protected SimpleDateFormat sdf5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected SimpleDateFormat sdf6 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    protected SimpleDateFormat sdf7 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    protected SimpleDateFormat sdf8 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S");

    /**
     * Exposed only through the getters and setters at the end of this class.
     */
    protected String mqOutQueueId;
    protected String mqContentPath;
    protected String mqContentTemplate;
    protected IJDBCMetadata jdbcMetadata;

    /**
     * Both queue arrays are sized here and in the PrintStream constructor.
     */
    public DMWriter() {
        inputQueue = new DMQueue[MAXIMUM_INPUT_QUEUE_NUMBER];
        // A new array already holds nulls, so these loops only make the starting state explicit.
        for (int i =  0; i < MAXIMUM_INPUT_QUEUE_NUMBER; i++) {
            inputQueue[i] = null;
        }
        outputQueue = new DMQueue[MAXIMUM_OUTPUT_QUEUE_NUMBER];
        for (int i =  0; i < MAXIMUM_OUTPUT_QUEUE_NUMBER; i++) {
            outputQueue[i] = null;
        }
    }

    /**
     * The logger goes to DMPlugin; the no-argument printProcessTime prints to that logger field.
     */
    public DMWriter(PrintStream logger) {
        super(logger);
        inputQueue = new DMQueue[MAXIMUM_INPUT_QUEUE_NUMBER];
        outputQueue = new DMQueue[MAXIMUM_OUTPUT_QUEUE_NUMBER];
    }

    /**
     * Calls initialize() only while the inherited initialized flag is false. A DMWriterException
     * is logged and stored with setError, and it closes the data queue's right end before false is
     * returned. run() then ends without calling open() or close(). Other exceptions are not caught
     * here.
     */
    protected boolean runInitialization() {
        try {
            if (!initialized) {
                initialize();
            }
        } catch (DMWriterException e) {
            log.error("Initialize error at writer plug-in [" + description + "]");
            setError(e);
            String msg = MessageFormat.format
                (Messages.getString("DMWriter.1"), getName()); //$NON-NLS-1$
            log.error(msg, e);
            if (dataQueue != null) {
                dataQueue.closeRightEnd();
            }
            return false;
        }
        return true;
    }

    /**
     * When the cause is an SQLException, its SQL state and vendor error code are logged and the
     * cause is returned, so setError stores the SQLException itself; any other exception is
     * returned unchanged.
     */
    private Throwable handleErrorPrintSQLExceptionInfo(DMWriterException e) {
        if(e.getCause() instanceof SQLException) {
            Throwable sqlEx = e.getCause();
            String sqlState = ((SQLException)sqlEx).getSQLState();
            int sqlErrorCode = ((SQLException)sqlEx).getErrorCode();

            String errorMsg = Messages.getString("DMWriter.Error.3", //$NON-NLS-1$
                    getName(), sqlState, "" + sqlErrorCode); //$NON-NLS-1$
            log.error(errorMsg);
            return sqlEx;
        } else {
            return e;
        }
    }
    
    /**
     * Each catch only stores the throwable and returns false, and the finally does the shared
     * logging and setError, so every failure kind is reported the same way. Catches run from
     * narrowest to widest: a DMWriterException gets SQL unwrapping, and an OutOfMemoryError also
     * logs memory usage. Returns true only when open() completes.
     */
    protected boolean runOpen(){
        Throwable error = null;
        try {
            log.debug(Messages.getString("DMWriter.Debug.1", getName(), "open()")); //$NON-NLS-1$
            open();
            return true;
        } catch (DMWriterException dmException) {
            error = handleErrorPrintSQLExceptionInfo(dmException);
            return false;
        } catch (RuntimeException runtimeException){
            error = runtimeException;
            return false;
        } catch (Exception exception) {
            error = exception;
            return false;
        } catch (OutOfMemoryError oome){
            error = oome;
            String errorMsg = Messages.getString("DMWriter.Error.OOME", getName(), Messages.getMemoryUsage()); //$NON-NLS-1$
            log.error(errorMsg);
            return false;
        } catch (Throwable fatelError){
            error = fatelError;
            return false;
        } finally {
            if (null != error){
                String errorMsg = Messages.getString("DMWriter.Error.1", getName(), error.getClass().getSimpleName(), "open()"); //$NON-NLS-1$
                log.error(errorMsg);
                setError(error);
                String errorMsgStackTrace = Messages.getString("DMWriter.ExceptionMessage", getName(), error.getMessage()); //$NON-NLS-1$
                log.error(errorMsgStackTrace, error);
            }
            // Runs on every path, so the exit debug line pairs with the entry line even after a
            // failure.
            log.debug(Messages.getString("DMWriter.Debug.2", getName(), "open()")); //$NON-NLS-1$
        }
    }
    
    /**
     * Same catch-and-report structure as runOpen, around write(); a write failure arrives here
     * after write() has logged the last successful record.
     */
    protected boolean runWrite(){
        Throwable error = null;
        try {
            log.debug(Messages.getString("DMWriter.Debug.1", getName(), "write()")); //$NON-NLS-1$
            write();
            return true;
        } catch (DMWriterException dmException) {
            error = handleErrorPrintSQLExceptionInfo(dmException);
            return false;
        } catch (RuntimeException runtimeException){
            error = runtimeException;
            return false;
        } catch (Exception exception) {
            error = exception;
            return false;
        } catch (OutOfMemoryError oome){
            error = oome;
            String errorMsg = Messages.getString("DMWriter.Error.OOME", getName(), Messages.getMemoryUsage()); //$NON-NLS-1$
            log.error(errorMsg);
            return false;
        } catch (Throwable fatelError){
            error = fatelError;
            return false;
        } finally {
            if (null != error){
                String errorMsg = Messages.getString("DMWriter.Error.1", getName(), error.getClass().getSimpleName(), "write()"); //$NON-NLS-1$
                log.error(errorMsg);
                setError(error);
                String errorMsgStackTrace = Messages.getString("DMWriter.ExceptionMessage", getName(), error.getMessage()); //$NON-NLS-1$
                log.error(errorMsgStackTrace, error);
            }
            log.debug(Messages.getString("DMWriter.Debug.2", getName(), "write()")); //$NON-NLS-1$
        }
    }

    /**
     * runWrite is skipped when open fails. Once initialization succeeds, though, the finally still
     * closes the data queue's right end and calls close(), even after open or write failed. A
     * DMWriterException from close() is stored with setError. endProcessTime is taken after close,
     * so the measured span includes it.
     */
    @Override
    public void run() {
        if (!runInitialization()) {
            return;
        }
        // Set only after initialization succeeds, so initialize() time is excluded and an early
        // return leaves both process times untouched.
        startProcessTime = System.currentTimeMillis();
        try {
            if (runOpen()){
                runWrite();
            }
        } finally {
            if (dataQueue != null) {
                dataQueue.closeRightEnd();
            }
            try {
                close();
            } catch (DMWriterException e) {
                setError(e);
                String msg = Messages.getString("DMWriter.ExceptionMessage", getName(), e.getMessage()); //$NON-NLS-1$
                log.error(msg, e);
            }
            endProcessTime = System.currentTimeMillis();
        }
    }

    /**
     * The caller passes recordCount minus one, the number of records written before the failing
     * one. With no last record, a count of 0 yields the text for a failure at the first record. A
     * ClassCastException while building the key text is replaced by a fixed message, so the log
     * line is still written.
     */
    private void handleErrorPrintLastSuccessRecord(long recordCount, IDMRecord lastRecord){
        String errorMsg = null;
        if (null == lastRecord){
            errorMsg = Messages.getString("DMWriter.Error.2", getName(), "" + recordCount, (recordCount == 0 ? "failed begin write record"  : "last write record is missing")); //$NON-NLS-1$
        }else {
            try{
                String value = getKeyValue(lastRecord);
                errorMsg = Messages.getString("DMWriter.Error.2", getName(), "" + recordCount, value); //$NON-NLS-1$
            }catch(ClassCastException e){
                errorMsg = Messages.getString("DMWriter.Error.2", getName(), "" + recordCount, "cannot identify last record value"); //$NON-NLS-1$
            }
        }
        log.error(errorMsg);
    }

    /**
     * Key text is built in two tiers. First come the columns flagged keyColumn in columnMeta, each
     * as name=value with the value from the same record index. If that yields nothing, the keys of
     * the record's DMKeyColumn are used, and if those are empty too, a fixed text. Example:
     * columns ID (key), NAME and CODE (key) with data 7, a and X give key value = [ID=7,CODE=X],
     * the trailing comma cut by substring.
     */
    private String getKeyValue(IDMRecord record){
        StringBuilder pkvalue = new StringBuilder(255);
        if (null != columnMeta){
            for(int index = 0; index < columnMeta.size(); index ++){
                DMMetaColumn meta = columnMeta.get(index);
                if(meta.keyColumn==true) {
                    pkvalue.append(meta.getColumnName()).append("=").append(record.getData(index)).append(","); //$NON-NLS-1$
                }
            }
            // pkvalue stays empty when no column is a key, so the fallback below can reuse the
            // same builder.
            if (pkvalue.length() > 0){
                return "key value = [" + pkvalue.substring(0, pkvalue.length() - 1) + "]";
            }
        }
        // fall back to the record's own key columns
        DMKeyColumn keyColumns = record.getKeyColumn();
        if (null != keyColumns){
            for(int keys = 0; keys < keyColumns.size(); keys ++){
                pkvalue.append(keyColumns.getKey(keys)).append(',');
            }
            if (pkvalue.length() > 0){
                return "key value = [" + pkvalue.substring(0, pkvalue.length() - 1) + "]";
            }
        }
        return "undefined pk columns";
    }

    /**
     * Reads until getFromQueue returns null with the left end closed. readElapsedTime sums time
     * spent in getFromQueue, and writeElapsedTime the time spent in writeRecord; a failing record
     * adds nothing to the write time. lastSuccessfulRecord trails one record behind, so a failure
     * can report the last record actually written before the exception is rethrown to runWrite.
     */
    protected void write() throws DMWriterException {
        IDMRecord record, lastSuccessfulRecord = null;
        long t1=0, t2=0;
        while (true) {
            t1=System.currentTimeMillis();
            record = (IDMRecord)getFromQueue();
            t2=System.currentTimeMillis();
            readElapsedTime += (t2-t1);
            if ((record == null) && (dataQueue.isLeftEndClosed())) {
                break;
            }
            try {
                writeRecord(record);
            } catch (DMWriterException e) {
                // getFromQueue already counted the failing record, so subtracting one gives the
                // number written: if the fifth record fails, 4 is reported along with the fourth
                // record's key.
                handleErrorPrintLastSuccessRecord(recordCount-1, lastSuccessfulRecord);
                throw e;
            }
            lastSuccessfulRecord = record;
            writeElapsedTime += System.currentTimeMillis()-t2;
        }
    }

    public void printProcessTime() {
        printProcessTime(logger);
    }

    /**
     * Prints the start and end times as dates, then the summary of name, record count and read and
     * write milliseconds; run() sets both times.
     */
    public void printProcessTime(PrintStream out) {
        String msg;
        msg = MessageFormat.format
            (Messages.getString("DMWriter.8"), new Date(startProcessTime)); //$NON-NLS-1$
        out.println(msg);
        msg = MessageFormat.format
            (Messages.getString("DMWriter.9"), new Date(endProcessTime));
        out.println(msg);
        msg = MessageFormat.format // $NON-NLS-1$
            (Messages.getString("DMWriter.10"), // $NON-NLS-1$
            getName(), recordCount, readElapsedTime, writeElapsedTime);
        out.println(msg);
    }

    /**
     * Returns only the summary line that printProcessTime prints last, without the start and end
     * times.
     */
    public String getProcessTime() {
        String msg = Messages.getString("DMWriter.10", // $NON-NLS-1$
            getName(), recordCount, readElapsedTime, writeElapsedTime);
        return msg;
    }

    public void setDataQueue(DMQueue dataQueue) {
        this.dataQueue = dataQueue;
    }

    public void setInputQueue(DMQueue iq) {
        inputQueue[0] = iq;
    }

    public void setInputQueue(int n, DMQueue iq) {
        inputQueue[n] = iq;
    }

    public void setOutputQueue(DMQueue oq) {
        outputQueue[0] = oq;
    }

    public void setOutputQueue(int n, DMQueue oq) {
        outputQueue[n] = oq;
    }

    /**
     * A null from remove() means end of data only when the left end is closed; while the left end
     * is still open, a null is an error. recordCount rises before the type check, so an object
     * that is not a record is still counted and its position appears in the error: a third object
     * that is not an IDMRecord is reported as 3.
     */
    public Object getFromQueue() throws DMWriterException {
        Object obj;
        obj = dataQueue.remove();
        if (obj == null) {
            if (dataQueue.isLeftEndClosed()) {
                return null;
            } else {
                String s = Messages.getString("DMWriter.11"); //$NON-NLS-1$
                DMWriterException e = new DMWriterException(s);
                throw e;
            }
        }
        recordCount++;
        if (!(obj instanceof IDMRecord)) {
            String s = MessageFormat.format
                (Messages.getString("DMWriter.12"), recordCount); //$NON-NLS-1$
            DMWriterException e = new DMWriterException(s);
            throw e;
        }
        return (IDMRecord)obj;
    }

    /**
     * Closes both queue ends and calls close(), dropping any DMWriterException. If run() is
     * active, its finally calls close() again, so a close() implementation may run twice.
     */
    public void interrupt() {
        if (dataQueue != null) {
            dataQueue.closeRightEnd();
            dataQueue.closeLeftEnd();
        }
        try {
            close();
        } catch (DMWriterException e) {
        }
    }

    /**
     * run() calls these in order: initialize (only while not initialized), open, writeRecord once
     * per record from write(), then close. close can also be reached from interrupt().
     */
    public abstract void initialize() throws DMWriterException;
    protected abstract void open() throws IOException, DMWriterException;
    protected abstract void close() throws DMWriterException;
    protected abstract void writeRecord(IDMRecord record)
        throws DMWriterException;

    /**
     * The data queue's right end is named with the uid only when setDataQueue was called first.
     */
    @Override
    public void setUID(String uid) {
        super.setUID(uid);
        if (dataQueue != null) {
            dataQueue.setRightEndName(uid);
        }
    }

    /**
     * The format is chosen from the length and the separator at index 4. Eight characters parse as
     * yyyyMMdd and 14 as yyyyMMddHHmmss. Ten parse as a date with '-' or '/', and 19 as date and
     * time. Longer strings with '.' at index 19 parse as date, time and fraction. Any other shape,
     * an empty string, or a ParseException gives null. The time of day stays in the milliseconds
     * handed to java.sql.Date.
     */
    protected java.sql.Date getDate(String ds) {
        try {
            int len = ds.length();
            java.util.Date d = null;
            if (len == 8) {
                d = sdf1.parse(ds);
                return new java.sql.Date(d.getTime());
            }
            if (len == 14) {
                d = sdf2.parse(ds);
                return new java.sql.Date(d.getTime());
            }
            if (len == 10 && ds.charAt(4) == '-') {
                d = sdf3.parse(ds);
                return new java.sql.Date(d.getTime());
            }
            if (len == 10 && ds.charAt(4) == '/') {
                d = sdf4.parse(ds);
                return new java.sql.Date(d.getTime());
            }
            if (len == 19 && ds.charAt(4) == '-') {
                d = sdf5.parse(ds);
                return new java.sql.Date(d.getTime());
            }
            if (len == 19 && ds.charAt(4) == '/') {
                d = sdf6.parse(ds);
                return new java.sql.Date(d.getTime());
            }
            if (len>19 && ds.charAt(4) == '-' && ds.charAt(19) == '.') {
                d = sdf7.parse(ds);
                return new java.sql.Date(d.getTime());
            }
            if (len>19 && ds.charAt(4) == '/' && ds.charAt(19) == '.') {
                d = sdf8.parse(ds);
                return new java.sql.Date(d.getTime());
            }
        } catch (ParseException e) {
        }
        return null;
    }

    /**
     * Same length and separator rules as getDate but without the date-only shapes, so an 8- or
     * 10-character string returns null here.
     */
    protected Timestamp getDateTime(String ds) {
        try {
            int len = ds.length();
            java.util.Date d = null;
            if (len == 14) {
                d = sdf2.parse(ds);
                return new Timestamp(d.getTime());
            }
            if (len == 19 && ds.charAt(4) == '-') {
                d = sdf5.parse(ds);
                return new Timestamp(d.getTime());
            }
            if (len == 19 && ds.charAt(4) == '/') {
                d = sdf6.parse(ds);
                return new Timestamp(d.getTime());
            }
            if (len>19 && ds.charAt(4) == '-' && ds.charAt(19) == '.') {
                d = sdf7.parse(ds);
                return new Timestamp(d.getTime());
            }
            if (len>19 && ds.charAt(4) == '/' && ds.charAt(19) == '.') {
                d = sdf8.parse(ds);
                return new Timestamp(d.getTime());
            }
        } catch (ParseException e) {
        }
        return null;
    }

    /**
     * Splits on the space character only, keeping text inside single or double quotes as one
     * piece: run "a b" c gives [run, a b, c]. Only the same quote character ends a quoted part,
     * and the closing quote ends the argument at once. The last buffer is always added, so empty
     * input, a trailing space, or a closing quote at the very end each leave an empty string as
     * the last element.
     */
    protected List<String> getProgramCmdList(String cmd) {
        List<String> cmdArgs = new ArrayList<String>();
        StringBuffer sbuf = new StringBuffer();
        boolean bFlag = false;
        char quotechar = ' ', ch;

        for (int i=0; i<cmd.length(); i++) {
            ch = cmd.charAt(i);
            if (bFlag) {
                if (ch==quotechar) {
                    cmdArgs.add(sbuf.toString());
                    sbuf = null;
                    sbuf = new StringBuffer();
                    bFlag = false;
                } else {
                    sbuf.append(ch);
                }
            } else {
                if (ch==' ' && sbuf.length()>0) {
                    cmdArgs.add(sbuf.toString());
                    sbuf = null;
                    sbuf = new StringBuffer();
                } else if (ch==' ' && sbuf.length()==0) {
                    // ignore white space
                } else if (ch=='\"') {
                    // Text already in sbuf is kept, so x"y z" becomes the single argument xy z.
                    bFlag = true;
                    quotechar = ch;
                } else if (ch=='\'') {
                    bFlag = true;
                    quotechar = ch;
                } else {
                    sbuf.append(ch);
                }
            }
        }
        cmdArgs.add(sbuf.toString());
        return cmdArgs;
    }

    public String getMqContentPath() {
        return mqContentPath;
    }

    public void setMqContentPath(String mqContentPath) {
        this.mqContentPath = mqContentPath;
    }

    public String getMqContentTemplate() {
        return mqContentTemplate;
    }

    public void setMqContentTemplate(String mqContentTemplate) {
        this.mqContentTemplate = mqContentTemplate;
    }

    public String getMqOutQueueId() {
        return mqOutQueueId;
    }

    public void setMqOutQueueId(String outQueueId) {
        this.mqOutQueueId = outQueueId;
    }

    /**
     * Returns the text before the first CR or LF, so abc followed by CR, LF and def gives abc;
     * without either character, the whole string is copied.
     */
    protected String trimNewLine(String data) {
        StringBuffer sbuf = new StringBuffer();
        char ch;
        for (int i=0; i<data.length(); i++) {
            ch = data.charAt(i);
            if (ch=='\r' || ch=='\n') {
                break;
            } else {
                sbuf.append(ch);
            }
        }
        return sbuf.toString();
    }

}
