/*
 * Aggregates records in two phases: transform evaluates every output rule on each record and
 * buffers the results, and close recomputes the aggregate columns over the whole buffer and writes
 * it. Each buffered record ends with a hex digest of its group-by values, or "*" without group-by.
 * The input record gets the same key before the rules run, so both phases see the group key as the
 * last column. initialize must run first, to build the expressions, the aggregate column list and
 * the group-by indices that the other methods share.
 */
package com.lanmeren.dm.aggregator;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.TRParserNew;
import com.lanmeren.dm.transformer.rule.GroupByHashDigest;
import com.lanmeren.dm.util.CompactHashSet;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Aggregator is one of DM Transformer, 
 * Transform rules will be apply to that record in this process.
 */
public class AggregatorTransformer extends DMTransformer {
	private static Log log = Log.logFor(AggregatorTransformer.class);

	/**
	 * On by default; initialize turns it off when DISTINCT_RECORD is any non-blank value other
	 * than "true" (case ignored), or when no input column is group-by.
	 */
	protected boolean bDistinctRecord = true;
	protected CompactHashSet setKey = null;

	private Map<String, TRNodeObject> mapVariable = new HashMap<String, TRNodeObject>();
	
	private List<TRExpression> exprList = new ArrayList<TRExpression>();
	
	private List<Integer> aggrList = new ArrayList<Integer>();
	
	private List<Integer> groupbyList = new ArrayList<Integer>();

	/**
	 * Holds one record per input record until close: the output values, followed by the group key.
	 */
	private List<IDMRecord> recordList = new ArrayList<IDMRecord>();
	
	private boolean bHasGroupby = false;
	
	protected GroupByHashDigest hashDigest = GroupByHashDigest.getInstance();

	@Override
	protected void close() throws DMTransformerException{		
		//second phase
		for(int i = 0; i < columnMetaOutput.size(); i++){
			// exprList holds exactly one expression per output column, so this index is always in
			// range.
			exprList.get(i).setSecondPhase(true);
		}
		
		if(bDistinctRecord)setKey = new CompactHashSet(100000);
		
		IDMRecord record = null;
		for(int recordIndex = 0; recordIndex < recordList.size(); recordIndex++){
			record = recordList.get(recordIndex);
			for(int i = 0; i < aggrList.size(); i++){
				Integer colIndex = aggrList.get(i);
				
				TRExpression expr = exprList.get(colIndex);
				// The rule reads the buffered record, whose last column is the group key; its
				// result overwrites that column's first-phase value in place.
				Object retobj = expr.doExpress(record);
				record.setData(colIndex, retobj);
			}

			// Dedup runs after the aggregates are recomputed. For buffered keys A, B, A, the first
			// A and B are written and the second A is skipped.
			if(bDistinctRecord){
				String hash = record.getData(record.size() - 1);
				
				if (setKey.contains(hash)){
					continue;
				}else{
					setKey.add(hash);
				}
			}

			// Only the output columns are copied, which drops the trailing group key.
			IDMRecord newrec = new DMRecord(columnMetaOutput.size());
			for(int i = 0; i < columnMetaOutput.size(); i++){
				newrec.addData(record.getData(i));
			}
			
			writeRecord(newrec);
		}
	}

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

		String stemp = prop.getProperty("DISTINCT_RECORD");
		if (!StringUtil.isBlank(stemp)) {
			if(stemp.equalsIgnoreCase("true")){
				bDistinctRecord = true;
			}else{
				bDistinctRecord = false;
			}
		}
		
		try{
			initTRExpress();
		}catch(DMTransformerException e){
			log.error("Initialize transform rule expression error at [" + description + "]");
			throw e;
		}
		
		for (int i = 0; i < columnMetaInput.size(); i++) {
			DMMetaColumn metacol = columnMetaInput.get(i);
			if (metacol.getGroupBy()) {
				groupbyList.add(i);
				bHasGroupby = true;
			}
		}
		
		// Without group-by every key is "*", so dedup would keep only one record; turning it off
		// keeps them all.
		if(!bHasGroupby)bDistinctRecord = false;

		initialized = true;
	}
	
	private void initTRExpress() throws DMTransformerException {
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			TRExpression expr = null;
			String rule = columnMetaOutput.get(i).rule;
			if (rule == null || rule.equals("")){
				rule = columnMetaOutput.get(i).columnName;
			}
			
			expr = TRParserNew.parse(i, rule, columnMetaInput, lookupPool, mapVariable);
			
			exprList.add(expr);
			if(expr.isAggregation()){
				aggrList.add(i);
			}
		}
	}
	
	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException{
		IDMRecord newrec = new DMRecord(columnMetaOutput.size());
		String hashvalue = null;		
		
		// Records with equal group-by values, taken in input column order, get the same hex
		// string.
		if (bHasGroupby) {
			StringBuffer sbuf = new StringBuffer();
			for (int i = 0; i < groupbyList.size(); i++) {
				Integer colIndex = groupbyList.get(i);
				// A '\0' ends each value, so "ab"+"c" and "a"+"bc" give different digests; an
				// empty (null) value counts as "", as the rules read it.
				Object value = record.getData(colIndex);
				sbuf.append(value == null ? "" : value.toString()).append('\0');
			}
			hashvalue = hashDigest.getDigestHexString(sbuf.toString());
		}else{
			hashvalue = "*";
		}
		// Appended so the rules can read the group key as the record's last column.
		record.addData(hashvalue);
		
		for(int i = 0; i < columnMetaOutput.size(); i++){
			TRExpression expr = exprList.get(i);

			Object retobj = expr.doExpress(record);
			
			newrec.addData(retobj.toString());
		}
		
		newrec.addData(hashvalue);
		
		recordList.add(newrec);

		// Records are written from close once all input is buffered, so nothing is returned for
		// each record.
		return null;
	}
	
	@Override
	public void uninitialize(){
		if(!initialized)return;
		
		super.uninitialize();
		
		for(TRExpression expr : exprList){
			expr.uninitialize();
		}
	}
}
