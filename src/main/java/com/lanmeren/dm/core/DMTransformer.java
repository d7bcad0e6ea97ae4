/*
 * Runs a worker thread that takes records from input queue slot 0, passes each one to a subclass's
 * transform, and writes non-null results to output queue slot 0. run first calls
 * runInitialization, which calls initialize unless the plugin is already initialized. It then
 * calls runTransform, which loops until stopFlag is set or the producer has closed its end and the
 * queue is drained, and then calls close. run's finally closes the consumer end of the input and
 * the producer end of every output. recordCount and the read, transform and write timers are added
 * up during the loop and reported by printProcessTime and getProcessTime.
 */
package com.lanmeren.dm.core;

import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DMTransformer extends DMPlugin implements Runnable {
	
    protected static Log log =Log.logFor(DMTransformer.class);
    
	/**
	 * Queue slot indices. INSERT, UPDATE and DELETE name output slots 1 to 3, but this class
	 * itself only reads input slot 0 and writes output slot 0.
	 */
	public static final int INPUT_QUEUE_DEFAULT  = 0;
	public static final int OUTPUT_QUEUE_DEFAULT = 0;
	public static final int OUTPUT_QUEUE_INSERT = 1;
	public static final int OUTPUT_QUEUE_UPDATE = 2;
	public static final int OUTPUT_QUEUE_DELETE = 3;
	/**
	 * Fixed array sizes: setInputQueue or setOutputQueue with n outside 0..15 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int MAXIMUM_INPUT_QUEUE_NUMBER = 16;
	public static final int MAXIMUM_OUTPUT_QUEUE_NUMBER = 16; 
	
	/**
	 * Set by interrupt or by a failed initialization; the loop checks it once per record, so a
	 * transform already in progress finishes first.
	 */
	protected boolean stopFlag = false;
	
	/**
	 * Named lookup maps filled by putLookupMap and putLookupDynamicMap; putting the same name
	 * again replaces the earlier map.
	 */
	protected Map<String,Map<String,String>> lookupPool           = new HashMap<String,Map<String,String>>();
	protected Map<String,Map<String,String>> lookupDynamicPool    = new HashMap<String,Map<String,String>>();
	
	protected List<DMMetaColumn> columnMetaInput = null;
	protected List<DMMetaColumn> columnMetaOutput = null;
	/**
	 * Per-input-slot column metadata, sized to MAXIMUM_INPUT_QUEUE_NUMBER in the constructor.
	 */
	protected List<DMMetaColumn>[] columnMetaInputs = null;
	
	protected DMMappingRule[] columnMappingRules = null;
	protected DMQueue[] inputQueue  = null;
	protected DMQueue[] outputQueue = null;
	
	/**
	 * Filter counters; getProcessTime reports them only when exprFilter is set.
	 */
	protected long recordCountFilterOut=0L;
	protected long recordCountFilterPass=0L;
	
	protected TRExpression exprPreRule = null;
	protected TRExpression exprFilter = null;
	
	@SuppressWarnings("unchecked")
	public DMTransformer() {
		super();
		// A generic array cannot be created directly, so a raw ArrayList array is used, hence the
		// unchecked suppression.
		columnMetaInputs = new ArrayList[MAXIMUM_INPUT_QUEUE_NUMBER];
		columnMappingRules = new DMMappingRule[MAXIMUM_INPUT_QUEUE_NUMBER];
		inputQueue = new DMQueue[MAXIMUM_INPUT_QUEUE_NUMBER];
		for (int i = 0; i < MAXIMUM_INPUT_QUEUE_NUMBER; i++) {
			columnMetaInputs[i] = null;
			columnMappingRules[i] = null;
			inputQueue[i] = null;
		}
		outputQueue = new DMQueue[MAXIMUM_OUTPUT_QUEUE_NUMBER];
		for (int i = 0; i < MAXIMUM_OUTPUT_QUEUE_NUMBER; i++) {
			outputQueue[i] = null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public DMTransformer(PrintStream logger) {
		super (logger);
		columnMetaInputs = new ArrayList[MAXIMUM_INPUT_QUEUE_NUMBER];
		columnMappingRules = new DMMappingRule[MAXIMUM_INPUT_QUEUE_NUMBER];
		inputQueue = new DMQueue[MAXIMUM_INPUT_QUEUE_NUMBER];
		for (int i = 0; i < MAXIMUM_INPUT_QUEUE_NUMBER; i++) {
			columnMetaInputs[i] = null;
			columnMappingRules[i] = null;
			inputQueue[i] = null;
		}
		outputQueue = new DMQueue[MAXIMUM_OUTPUT_QUEUE_NUMBER];
		for (int i = 0; i < MAXIMUM_OUTPUT_QUEUE_NUMBER; i++) {
			outputQueue[i] = null;
		}
	}
	
    public void setInputQueue(DMQueue iq) {
    	inputQueue[INPUT_QUEUE_DEFAULT] = iq;
    }
    
    public void setInputQueue(int n, DMQueue iq) {
    	inputQueue[n] = iq;
    }
    
    public void setOutputQueue(DMQueue oq) {
    	outputQueue[OUTPUT_QUEUE_DEFAULT] = oq;
    }
    
    public void setOutputQueue(int n, DMQueue oq) {
    	outputQueue[n] = oq;
    }

	/**
	 * 传送执行进程初始化工作
	 * 
	 * @return -T: 成功, -F: 失败
	 */
	protected  boolean runInitialization()  {
		// On failure it records the error, closes the input's consumer end and every output's
		// producer end so the queues on both sides are marked closed, and sets stopFlag. It then
		// returns false, so run exits before startProcessTime is set.
		try {
			if (! initialized) initialize();
			return true;
		} catch (DMTransformerException ex) {
		    log.error("Initialize error at transformer plug-in ["+description+"]");
		    setError(ex);
			String s = Messages.getString("System.Initial.Error", getName());
			log.error(s,ex);
			if (inputQueue[INPUT_QUEUE_DEFAULT] != null) inputQueue[INPUT_QUEUE_DEFAULT].closeRightEnd();
		    closeOutputQueue();
		    stopFlag = true;
		}
		return false;
	}
	
	/**
	 * Picks the last argument of message DMTransformer.Error.2. With no last record, a count of 0
	 * gives "failed begin transform record" and any other count gives "last transform record is
	 * missing". Otherwise it uses getKeyValue's text, or a fixed fallback if that throws
	 * ClassCastException.
	 */
	private void handleErrorPrintLastSuccessRecord(long recordCount,IDMRecord lastRecord) {	
		String errorMsg;
		if (null == lastRecord){
			errorMsg = Messages.getString("DMTransformer.Error.2",getName(),""+recordCount,
					recordCount == 0 ? "failed begin transform record" : "last transform record is missing");
		}else{
			try{
				String value = getKeyValue(lastRecord);
				errorMsg = Messages.getString("DMTransformer.Error.2",getName(),""+recordCount,value);
			}catch (ClassCastException e) {
				errorMsg = Messages.getString("DMTransformer.Error.2",getName(),""+recordCount,"cannot identify last record value");
			}
		}
		log.error(errorMsg);
	}
	
	/**
	 * Builds the key text from the output columns flagged keyColumn, reading the record's data at
	 * the same index. Example: columns ID (key), NAME, CODE (key) with data 7, x, A give "key
	 * value = [ID=7,CODE=A]", the substring dropping the trailing comma. With no flagged columns
	 * it falls back to the record's own key list, and otherwise returns "undefined pk columns".
	 */
	private String getKeyValue(IDMRecord record){
		StringBuilder pkvalue = new StringBuilder(255);
		if (null != columnMetaOutput){
			for (int index=0;index<columnMetaOutput.size();index++){
				DMMetaColumn meta = columnMetaOutput.get(index);
				if (meta.keyColumn)
					pkvalue.append(meta.getColumnName()).append("=").append(record.getData(index)).append(",");
			}
			if (pkvalue.length()>0)
				return "key value = ["+pkvalue.substring(0,pkvalue.length()-1)+"]";
		}
		DMKeyColumn keyColumns = record.getKeyColumn();
		if (null != keyColumns){
			for (int keys=0;keys<keyColumns.size();keys++){
				pkvalue.append(keyColumns.getKey(keys)).append(',');
			}
			if (pkvalue.length()>0)
				return "key value = ["+pkvalue.substring(0,pkvalue.length()-1)+"]";
		}
		return "undefined pk columns";
	}
	/**
	 * 传送主循环
	 * @return -T: 成功, -F: 失败
	 */
    protected boolean runTransform() {
    	// Holds whatever was caught so that the finally block logs it exactly once.
    	Throwable error = null;
    	IDMRecord lastSuccessTransformRecord = null;
    	try {
    		log.debug(Messages.getString("DMTransformer.Debug.1",getName(),"runTransform"));
	        while (!stopFlag) {
	            long t1 = System.currentTimeMillis();
	            IDMRecord record = getFromQueue();
	            long t2 = System.currentTimeMillis();
	            // Read time includes any time spent waiting inside the queue's remove.
	            readElapsedTime += (t2-t1);
				// A null record with the producer end closed means all input has been consumed;
				// close is called only on this path.
				if (record == null  && inputQueue[INPUT_QUEUE_DEFAULT].isLeftEndClosed()) {
				    close();
				    break;
			    } 
			    IDMRecord newrecord = transform(record);
			    long t3 = System.currentTimeMillis();
			    transformElapsedTime += (t3-t2);
			    
			    // Assigned even when transform returns null, so if the last record was filtered
			    // out, a later error reports "last transform record is missing".
			    lastSuccessTransformRecord = newrecord;
			    
			    // A null result is not written.
			    if (newrecord != null) {
			        writeRecord(newrecord);	
			        long t4 = System.currentTimeMillis();
			        writeElapsedTime += (t4-t3);
			    }
			}
   		} catch (DMTransformerAbortException dmException) {
   			error = dmException;
   			return false;
   		} catch (Exception exception) {
   		    error = exception;
   			return false;
		} catch (OutOfMemoryError oome) {
			error = oome;
			String errorMsg = Messages.getString("DMTransformer.Error.OOME",
						      getName(),
						      Messages.getMemoryUsage());
			log.error(errorMsg);
			return false;
		} catch (Throwable fatelError) {
   			error = fatelError;
   			return false;
		} finally {
			if (null != error) {
				// getFromQueue counts a record before it is transformed, so recordCount-1 is the
				// number handled before the record that failed.
				handleErrorPrintLastSuccessRecord(recordCount-1,lastSuccessTransformRecord);
				String errorMsg = Messages.getString("DMTransformer.Error.1",
					      getName(), 
					      error.getClass().getSimpleName(), 
					      "runTransform()");
				log.error(errorMsg);
				setError(error);
				String errorMsgStackTrace = Messages.getString("DMTransformer.ExceptionMessage",getName(),error.getMessage());
				log.error(errorMsgStackTrace,error);
			}
			log.debug(Messages.getString("DMTransformer.Debug.2",getName(),"runTransform()"));
		}
	    	
    	return true;
    }
	
	/** 
	 * 传送运行主函数
	 */
	public void run() {
		
		// If initialization fails, runInitialization has already closed the queues, so returning
		// here skips timing and the finally block.
		if (! runInitialization()) return;
		startProcessTime = System.currentTimeMillis();

		try {
			runTransform();
	    } 
	    finally {
	    	if (inputQueue[INPUT_QUEUE_DEFAULT] != null) inputQueue[INPUT_QUEUE_DEFAULT].closeRightEnd();
		    closeOutputQueue();
			endProcessTime = System.currentTimeMillis();		
		}
	} // end run
	
	
	/**
	 * 打印进程执行时间等信息
	 */
	public void printProcessTime() {
		
		printProcessTime(logger);
	} // end printProcessTime
	
	/**
	 * 打印进程执行时间等信息
	 */
	public void printProcessTime(PrintStream out) {
		
		// Formats the raw templates itself, whereas getProcessTime passes the same arguments to
		// Messages.getString.
		out.println(MessageFormat.format(Messages.getString("DMTransformer.7"), new Date(startProcessTime)));
		out.println(MessageFormat.format(Messages.getString("DMTransformer.8"), new Date(endProcessTime)));
		String s = MessageFormat.format(Messages.getString("DMTransformer.9"), 
								getName(), 
								recordCount, 
								readElapsedTime, 
								transformElapsedTime,
								writeElapsedTime);
		out.println(s);
        
	} // end printProcessTime
	
	/**
	 * 返回进程执行时间等信息
	 */
	public String getProcessTime() {
		String msg = Messages.getString("DMTransformer.9", 
				getName(), 
				recordCount, 
				readElapsedTime, 
				transformElapsedTime,
				writeElapsedTime);
		if (exprFilter!=null){
			msg +="\n"
				+"Filter Pass Record : "+recordCountFilterPass+"\n"
				+"Filter Out Record  : "+recordCountFilterOut;
		}
		return msg;
	} // end getProcessTime
	
    /**
     * Closes the producer (left) end of every non-null output slot, telling downstream readers
     * that no more records will come.
     */
    protected void closeOutputQueue() {
	    for(int i=0;i<MAXIMUM_OUTPUT_QUEUE_NUMBER;i++) {
    	    if (outputQueue[i] != null) outputQueue[i].closeLeftEnd();
    	}
    }
    
    protected IDMRecord getFromQueue() throws DMTransformerException {
        // A null from remove is accepted only when the producer end is closed; otherwise it is
        // raised as DMTransformerException with message DMTransformer.10.
        Object obj = inputQueue[INPUT_QUEUE_DEFAULT].remove();
        if (obj == null) {
            if (inputQueue[INPUT_QUEUE_DEFAULT].isLeftEndClosed()) {
                return null; 
            } else {
                String s = Messages.getString("DMTransformer.10");
                DMTransformerException e = new DMTransformerException(s);
                throw e;
            }
        }
        // Counted before the type check, so message DMTransformer.11 reports the 1-based position
        // of the object that is not an IDMRecord.
        recordCount++;
        if (!(obj instanceof IDMRecord)) {
            String s = MessageFormat.format(Messages.getString("DMTransformer.11"), recordCount);
            DMTransformerException e = new DMTransformerException(s);
            throw e;
        }
        return (IDMRecord)obj;
    }
    
    public void interrupt() {
		
		// Can be called from another thread; unlike run, it checks inputQueue itself for null
		// before closing the consumer end, and then closes every output's producer end.
		stopFlag = true;
		if (inputQueue != null && inputQueue[INPUT_QUEUE_DEFAULT] != null) inputQueue[INPUT_QUEUE_DEFAULT].closeRightEnd();
		for(int i=0;i<MAXIMUM_OUTPUT_QUEUE_NUMBER;i++) {
			if (outputQueue[i] != null) outputQueue[i].closeLeftEnd();
		}
    }

    
    protected void writeRecord(IDMRecord record) throws DMTransformerException {
        
        // With no queue in slot 0, records are discarded without error.
        if (outputQueue[OUTPUT_QUEUE_DEFAULT] != null) {
            // add() returns -1 on failure
            if (outputQueue[OUTPUT_QUEUE_DEFAULT].add(record) == -1) {
                // A -1 from add raises an error only when the consumer end is closed; with that
                // end still open, the failure is not reported here.
                if (outputQueue[OUTPUT_QUEUE_DEFAULT].isRightEndClosed()) {
                    String s = Messages.getString("DMTransformer.12");
                    DMTransformerException e = new DMTransformerException(s);
                    throw e;
                } 
            }
        }		
    }
    
	/**
	 * 抽象方法，具体的传送类使用该方法执行初始化工作, 子类必须实现
	 */
	public abstract void initialize() throws DMTransformerException;



	/**
	 * 抽象方法，具体的传送类使用该方法执行关闭工作, 子类必须实现
	 */
	protected abstract void close() throws DMTransformerException;
	
	/**
	 * 抽象方法，具体的传送类使用该方法执行数据传送工作, 子类必须实现, 
	 * 传入参数为封装好的源数据库记录，返回为封装好的目标数据库记录
	 * 
	 * @param record 源数据库记录
	 * @return 目标数据库数据
	 */
	protected abstract IDMRecord transform(IDMRecord record) throws DMTransformerException;

	@Override
	public void setUID(String uid) {
		// Names this plugin as the consumer end of each input and the producer end of each output,
		// so only queues set before this call get the name.
		super.setUID(uid);
		for(int i=0;i<MAXIMUM_INPUT_QUEUE_NUMBER;i++) {
			if (inputQueue[i] != null) inputQueue[i].setRightEndName(uid);
		}
	    for(int i=0;i<MAXIMUM_OUTPUT_QUEUE_NUMBER;i++) {
    	    if (outputQueue[i] != null) outputQueue[i].setLeftEndName(uid);
    	}
	}
	public void putLookupMap(String name,Map<String,String> map) {
		this.lookupPool.put(name,map);
	}
	
	public void putLookupDynamicMap(String name,Map<String,String> map) {
		this.lookupDynamicPool.put(name,map);
	}
	
}
