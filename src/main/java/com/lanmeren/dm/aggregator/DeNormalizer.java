/*
 * Merges groups of records into one record each, turning rows into columns. transform evaluates
 * every output rule on each record and buffers the values, the value of the input column named by
 * the "description" property (the pivot value) and a digest of the group-by values. close
 * recomputes the aggregate columns, optionally keeps only the first record per digest, and then
 * groups the buffer by the output group-by columns other than the pivot column. An output column
 * whose rule has a "name:" prefix is filled from the group member whose pivot value equals that
 * name; unprefixed columns come from the group's first record.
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
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/* Denormalizer transform, One or more records will be become to a record in this transform 
 * Transform rules will be apply to that record in this process.
 */
public class DeNormalizer extends DMTransformer {
	private static Log log = Log.logFor(AggregatorTransformer.class);

	protected boolean bDistinctRecord = true;
	protected CompactHashSet setKey = null;

	private Map<String, TRNodeObject> mapVariable = new HashMap<String, TRNodeObject>();
	
	private List<TRExpression> exprList = new ArrayList<TRExpression>();
	
	private List<Integer> aggrList = new ArrayList<Integer>();
	
	private List<Integer> groupbyList = new ArrayList<Integer>();

	private List<IDMRecord> recordList = new ArrayList<IDMRecord>();

	/**
	 * A LinkedHashMap, so groups are written in the order their first record appeared.
	 */
	private HashMap<String, List<IDMRecord>> resMap = null;
	
	private boolean bHasGroupby = false;
	
	protected GroupByHashDigest hashDigest = GroupByHashDigest.getInstance();
	
	private String denormalizername = "";
	private int denormalizernamepos = -1;

	/**
	 * Equals the output column count, which is where transform puts the pivot value; the digest
	 * follows it as the last column.
	 */
	private int denormalizeroutputnamepos = -1;
	/**
	 * For each output column, the prefix before the first ':' in its rule, or null when there is
	 * none.
	 */
	private String listnames[];

	private List<Integer> groupbyListoutput = new ArrayList<Integer>();
	
	@Override
	protected void close() throws DMTransformerException {
		//second phase
		for(int i = 0; i < columnMetaOutput.size(); i++){
			exprList.get(i).setSecondPhase(true);
		}
		
		if(bDistinctRecord)setKey = new CompactHashSet(100000);
		
		IDMRecord record = null;
		resMap = new LinkedHashMap<String, List<IDMRecord>>();
		for(int recordIndex = 0; recordIndex < recordList.size(); recordIndex++){
			record = recordList.get(recordIndex);
			for(int i = 0; i < aggrList.size(); i++){
				Integer colIndex = aggrList.get(i);
				
				TRExpression expr = exprList.get(colIndex);
				Object retobj = expr.doExpress(record);
				record.setData(colIndex, retobj);
			}

			// Dedup uses the digest in the last column and runs after the aggregates are
			// recomputed; a skipped record joins no group.
			if(bDistinctRecord){
				String hash = record.getData(record.size() - 1);
				
				if (setKey.contains(hash)){
					continue;
				}else{
					setKey.add(hash);
				}
			}

			// Leaving out the pivot column lets records that differ only in pivot value share a
			// group; each value ends with '\0'.
			StringBuffer sb = new StringBuffer();
			for (int col:groupbyListoutput) {
					if (!columnMetaOutput.get(col).columnName.equals(denormalizername))
						sb.append(record.getData(col)).append('\0');
			}
			
			String hashKey = sb.toString();
			
			List<IDMRecord> recList = resMap.get(hashKey);
			if (recList == null) {
				recList = new LinkedList<IDMRecord>();
				resMap.put(hashKey, recList);
			}
			recList.add(record);
			
		}
		
		for (Map.Entry<String, List<IDMRecord>> entry: resMap.entrySet()) {
			List<IDMRecord> recList = entry.getValue();			
			
			IDMRecord newrec = new DMRecord(columnMetaOutput.size());	
			
			// A list is only created just before a record is added to it, so it is never empty.
			IDMRecord template = recList.get(0);
			
			for (int i = 0; i < columnMetaOutput.size(); i++) {
				if (listnames[i] == null) {
					newrec.addData(template.getData(i));
				} else {
					// A prefixed column starts as the integer 0 and stays 0 when no member of the
					// group has its pivot value.
					newrec.addData(0);
				}
			}
			
			// If a group holds records with pivot values Q1 then Q2, and output columns 2 and 3
			// have prefixes Q1 and Q2, then column 2 comes from the first record and column 3 from
			// the second. Unprefixed columns never match because their entry is null. When two
			// members share a pivot value, the later one wins.
			for (IDMRecord rec: recList) {
				for (int i = 0; i < columnMetaOutput.size(); i++) {
					if(rec.getData(denormalizeroutputnamepos).equals(listnames[i]))
					        newrec.setData(i, rec.getData(i));
				}
			}
				
			writeRecord(newrec);
		}
	}


	@Override
	public void initialize() throws DMTransformerException {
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
			if(stemp.equalsIgnoreCase("true")) {
				bDistinctRecord = true;
			}else{
				bDistinctRecord = false;
			}
		}
		
		stemp = prop.getProperty("description");
		if (!StringUtil.isBlank(stemp)) {
			denormalizername = stemp.trim();
		}

		try{
			initTRExpress();
		}catch(DMTransformerException e){
			log.error("Initialize transform rule expression error at [" + description + "]");
			throw e;
		}
		
		for (int i = 0; i < columnMetaInput.size(); i++) {
			// If several input columns share the name, the last one is used.
			if (columnMetaInput.get(i).columnName.equals(denormalizername))
				denormalizernamepos =  i;
			DMMetaColumn metacol = columnMetaInput.get(i);
			if (metacol.getGroupBy()) {
				groupbyList.add(i);
				bHasGroupby = true;
			}
		}
		
		// Group-by input columns are matched to output columns by name; only the matched output
		// columns form the group key in close.
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			for (int j = 0; j < groupbyList.size(); j++) {
				if (columnMetaOutput.get(i).columnName.equals(columnMetaInput.get(groupbyList.get(j)).columnName)) {
					groupbyListoutput.add(i);				
				}
			}
		}
		
		if(!bHasGroupby)bDistinctRecord = false;
		
		denormalizeroutputnamepos = columnMetaOutput.size();

		initialized = true;
	}
	
	private void initTRExpress() throws DMTransformerException {
		listnames = new String[columnMetaOutput.size()];
		
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			TRExpression expr = null;
			String rule = columnMetaOutput.get(i).rule;
			if (rule.contains(":")) {
				// The split happens at the first ':' only, so "Q1:amount" gives prefix Q1 and rule
				// amount, and any later colons stay in the rule.
				String sn[] = rule.split(":",2);
				rule = sn[1];
				listnames[i] = sn[0];
			}else{
				listnames[i] = null;
			}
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
	
	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException{
		IDMRecord newrec = new DMRecord(columnMetaOutput.size());
		String hashvalue = null;		
		
		if (bHasGroupby) {
			StringBuffer sbuf = new StringBuffer();
			for (int i = 0; i < groupbyList.size(); i++) {
				Integer colIndex = groupbyList.get(i);
				// StringBuffer.append writes a null value as the text "null".
				sbuf.append(record.getData(colIndex)).append('\0');
			}
			hashvalue = hashDigest.getDigestHexString(sbuf.toString());
		}else{
			hashvalue = "*";
		}
		record.addData(hashvalue);
		
		for(int i = 0; i < columnMetaOutput.size(); i++){
			TRExpression expr = exprList.get(i);

			Object retobj = expr.doExpress(record);
			
			newrec.addData(retobj.toString());
		}
		newrec.addData(record.getData(denormalizernamepos));
		newrec.addData(hashvalue);
		
		recordList.add(newrec);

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
