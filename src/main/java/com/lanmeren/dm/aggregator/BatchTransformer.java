/*
 * Aggregates records batch by batch. transform evaluates every output rule on each record and
 * buffers the result. When STEP_SIZE records are buffered, flushRecords recomputes the aggregate
 * columns over that batch, writes the batch and empties the buffer, and close flushes whatever is
 * left. The current batch number is the last column of each record, so each batch is aggregated on
 * its own.
 */
package com.lanmeren.dm.aggregator;

import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.TRParserNew;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Batch Aggregator is one of DM Transformer, 
 * Transform rules will be apply to that record in this process.
 */
public class BatchTransformer extends DMTransformer {
	private static Log log = Log.logFor(BatchTransformer.class);
	
	protected int stepSize = 100;
	
	private Map<String, TRNodeObject> mapVariable = new HashMap<String, TRNodeObject>();
	
	private List<TRExpression> exprList = new ArrayList<TRExpression>();

	private List<Integer> aggrList = new ArrayList<Integer>();

	protected List<IDMRecord> recordList = null;
	
	/**
	 * Number of the current batch; the aggregate rules read it as the group key, the last column
	 * of the record, so each batch is aggregated on its own.
	 */
	protected long batchNumber = 0;
	
	@Override
	public void initialize() throws DMTransformerException{
		if(initialized)return;
		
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
		
		// STEP_SIZE must hold an integer, because Integer.valueOf throws NumberFormatException for
		// a missing or non-numeric value.
		stepSize = Integer.valueOf(prop.getProperty("STEP_SIZE"));
		
		recordList = new ArrayList<IDMRecord>();
		
		try{
			initTRExpress();
		}catch(DMTransformerException e){
			log.error("Initialize transform rule expression error at [" + description + "]");
			throw e;
		}
		
		initialized = true;
	}
	
	private void initTRExpress() throws DMTransformerException {
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			TRExpression expr = null;
			String rule = columnMetaOutput.get(i).rule;
			if (rule.equals("")){
				rule = columnMetaOutput.get(i).columnName;
			}
			
			expr = TRParserNew.parse(i, rule, columnMetaInput, lookupPool, mapVariable);
			
			exprList.add(expr);
			if(expr.isAggregation()){
				aggrList.add(i);
			}
		}
	}

	/**
	 * Expressions are put into the second phase for the flush and set back to the first phase at
	 * the end, so the next batch's transform calls evaluate as before.
	 */
	protected void flushRecords() throws DMTransformerException	{
		for(int i = 0; i < columnMetaOutput.size(); i++){
			exprList.get(i).setSecondPhase(true);
		}
		for(int i = 0; i < recordList.size(); i++){
			IDMRecord record = recordList.get(i);
			for(int aggrIndex = 0; aggrIndex < aggrList.size(); aggrIndex++){
				Integer colIndex = aggrList.get(aggrIndex);
				TRExpression expr = exprList.get(colIndex);
				// The result overwrites that column's first-phase value in the buffered record.
				Object retobj = expr.doExpress(record);
				record.setData(colIndex, retobj);
			}
			
			// Only the output columns are copied, which drops the trailing batch number.
			IDMRecord newrec = new DMRecord(columnMetaOutput.size());
			for(int j = 0; j < columnMetaOutput.size(); j++){
				newrec.addData(record.getData(j));
			}
			
			writeRecord(newrec);
		}
		
		recordList.clear();
		// Incremented after every flush, including an empty one from close.
		batchNumber++;
		
		for(int i = 0; i < columnMetaOutput.size(); i++){
			exprList.get(i).setSecondPhase(false);
		}
	}
	
	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException{
		//first phase
		IDMRecord newrec = new DMRecord(columnMetaOutput.size());
		// Added before the rules run, so first-phase rules see the same key that flushRecords
		// later passes in through the buffered record.
		record.addData(String.valueOf(batchNumber));
		for(int i = 0; i < columnMetaOutput.size(); i++){
			TRExpression expr = exprList.get(i);
			doRule(i, expr, record, newrec);
		}
		newrec.addData(String.valueOf(batchNumber));
		recordList.add(newrec);
		
		// With a step size of 100 and 250 records, batches 0 and 1 are flushed here and close
		// writes the last 50 as batch 2. A step size of zero or less never matches, so every
		// record waits for close.
		if (recordList.size() == stepSize) {
			//second phase
			flushRecords();
		}

		return null;
	}
	
	@Override
	protected void close() throws DMTransformerException{		
		//second phase
		flushRecords();
	}

	
	@Override
	public void uninitialize(){
		if(!initialized)return;
		
		super.uninitialize();
		
		for (TRExpression expr : exprList) {
			expr.uninitialize();
		}
	}
	
	/**
	 * A byte-array node is stored as its raw value; every other result is stored as its string
	 * form.
	 */
	protected void doRule(int col, TRExpression expr, IDMRecord inputrec, IDMRecord outputrec)
			throws DMTransformerException {
		Object retobj = expr.doExpress(inputrec);
		if (retobj instanceof TRNodeObject) {
			if (((TRNodeObject) retobj).isByteArray()) {
				outputrec.addData(((TRNodeObject) retobj).getValue());
			} else {
				outputrec.addData(retobj.toString());
			}
		} else {
			outputrec.addData(retobj.toString());
		}
	}

}
