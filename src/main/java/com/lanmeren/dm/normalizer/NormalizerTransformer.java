/*
 * Splits each input record into several output records, one per normalize column or, in
 * multi-section mode, one per configured section. initialize checks the input and output column
 * metadata once. It indexes input column names in columnMap, collects the input columns flagged as
 * normalize, and reads the USE_COLNAME_FOR_SEQ, MULTI_SECTION and NORMALIZE_RECORD properties. run
 * calls initialize if needed, then pulls records from the input queue and hands each to transform,
 * which writes the split rows itself and returns null. Each row is built in output metadata order,
 * so it always holds one value per entry of columnMetaOutput.
 */
package com.lanmeren.dm.normalizer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerAbortException;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Use this module to split one input record into multiple output records.
 */

public class NormalizerTransformer extends DMTransformer {
	private static Log log = Log.logFor(NormalizerTransformer.class);
	/**
	 * Maps each input column name to its position in the input record; transform uses it to copy
	 * pass-through columns and multi-section source columns by name.
	 */
	private Map<String, Integer>columnMap = new HashMap<String, Integer>();
	/**
	 * Positions of the input columns flagged as normalize, in input order; nomalizeColName holds
	 * their names at the same indexes, and the normal rule writes one row per entry.
	 */
	private List<Integer> nomalizeCol = new ArrayList<Integer>();
	private List<String> nomalizeColName = new ArrayList<String>();
	private boolean bUseColumnNameForSeq = false;
	private boolean bMultiSection = false;
	private int normalizeRecord = 0;
	/**
	 * Used only in multi-section mode: maps each output normalize column name to the ordered input
	 * column names parsed from its source, where element k feeds row k+1.
	 */
	private Map<String, List<String>>mappingSource = new HashMap<String, List<String>>();	
	
	public NormalizerTransformer(){			
	}
	
	protected void close() throws DMTransformerException {		
	}
		
	/**
	 * Verify input and output column meta datas meets the rules of normalizer.
	 */
	public void initialize() throws DMTransformerException {				
		// The early return stops a second call from adding to columnMap and the normalize lists
		// again, which would duplicate rows in transform.
		if (initialized) {
			return;
		}
		
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			log.error(Messages.getString("System.Initial.InputColumnMetaEmpty"));
			throw new DMTransformerException(Messages.getString("System.Initial.InputColumnMetaEmpty"));
		}
		columnMetaOutput = prop.getColumnMetaOutput();
		if (columnMetaOutput == null) {
			log.error(Messages.getString("System.Initial.OutputColumnMetaEmpty"));
			throw new DMTransformerException(Messages.getString("System.Initial.OutputColumnMetaEmpty"));
		}
		
		// check input column meta of normalizer
		int cnt = 0;
		for (int i = 0; i < columnMetaInput.size(); i++) {
			DMMetaColumn metacol = columnMetaInput.get(i);
			// put column name in map. will use it.
			columnMap.put(metacol.getColumnName(), new Integer(i));
			// collect normalize column index.
			if (metacol.getNormalize()) {
				cnt ++;
				nomalizeCol.add(new Integer(i));
				nomalizeColName.add(metacol.getColumnName());
			}			
		}
		// At least one input normalize column is required in both modes, although the
		// multi-section rule never reads nomalizeCol.
		if (cnt == 0) {
			log.error(Messages.getString("System.Initial.InputHasNoNormalize"));
			throw new DMTransformerException(Messages.getString("System.Initial.InputHasNoNormalize"));
		}
		
		// Only the exact string "true" enables the flag; blank text, "TRUE" or any other value
		// leaves it false, and MULTI_SECTION follows the same rule.
		String temp = prop.getProperty("USE_COLNAME_FOR_SEQ");
		if (StringUtil.isBlank(temp)) {
			bUseColumnNameForSeq = false;
		}
		else {
			if (temp.equals("true")) {
				bUseColumnNameForSeq = true;
			}
			else {
				bUseColumnNameForSeq = false;
			}
		}
		
		temp = prop.getProperty("MULTI_SECTION");
		if (StringUtil.isBlank(temp)) {
			bMultiSection = false;
		}
		else {
			if (temp.equals("true")) {
				bMultiSection = true;
			}
			else {
				bMultiSection = false;
			}
		}
		// NORMALIZE_RECORD sets how many rows each input record becomes in multi-section mode;
		// blank means 0, which writes no rows, and a non-integer aborts initialization.
		temp = prop.getProperty("NORMALIZE_RECORD");
		if (StringUtil.isBlank(temp)) {
			normalizeRecord = 0;
		}
		else {
			try {
				int n = Integer.parseInt(temp);
				normalizeRecord = n;
			}catch(Exception e) {
				throw new DMTransformerException("Normalizer section record parsed error!");
			}
		}
		
		// check output column meta of normalizer
		cnt = 0;
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			DMMetaColumn metacol = columnMetaOutput.get(i);
			// An output column missing from the input is allowed only as a normalize or sequence
			// column, since those get their values from the split; this check lets transform look
			// up every other output column in columnMap without getting null.
			if (columnMap.get(metacol.getColumnName()) == null) {
				if (metacol.getNormalize() == false &&
				    metacol.getSequence() == false) {
					// if output has column which is not in input column mate.					
					log.error(Messages.getString("System.Initial.OutputHasNoInput", metacol.getColumnName()));
					throw new DMTransformerException(Messages.getString("System.Initial.OutputHasNoInput", metacol.getColumnName()));	
				}
			}
			if (metacol.getNormalize()) {
				cnt ++;
				if (bMultiSection) {
					List<String> listCol = new ArrayList<String>();
					mappingSource.put(metacol.columnName, listCol);
					String source = metacol.getSource();
					// Source is a comma list of input column names, each trimmed, so "Q1, Q2"
					// gives [Q1, Q2], and every name must exist in the input.
					String clist[] = source.split(",");
					for (int c = 0; c < clist.length; c++) {
						String mapcol = clist[c].trim();
						if (columnMap.get(mapcol) == null) {
							String msg = Messages.getString("System.Initial.OutputSourceHasNoInput", mapcol, metacol.columnName);
							log.error(msg);
							throw new DMTransformerException(msg);
						}
						else {
							listCol.add(mapcol);
						}
					}
				}
			}
		}
		if (cnt == 0) {
			log.error(Messages.getString("System.Initial.OutputHasNoNormalize"));
			throw new DMTransformerException(Messages.getString("System.Initial.OutputHasNoNormalize"));
		}
		// Without sections, every normalize output column would receive the same value, so only
		// one is accepted.
		if (cnt > 1 && bMultiSection == false) {
			log.error(Messages.getString("System.Initial.OutputHasMultipleNormalize"));
			throw new DMTransformerException(Messages.getString("System.Initial.OutputHasMultipleNormalize"));
		}
		initialized = true;
	}

	
	/**
	 * Rows are written directly through writeRecord, and the null return tells run that nothing
	 * more is to be written for this input record.
	 */
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		if (bMultiSection == false) {
			// loop normalize columns. normal rule
			for (int cnt = 0; cnt < nomalizeCol.size(); cnt++) {
				// Example: with input normalize columns Q1 and Q2 and output columns ID, SEQ
				// (sequence) and VAL (normalize), two rows result: (ID, "1", Q1 value) and (ID,
				// "2", Q2 value). With USE_COLNAME_FOR_SEQ set to true, the sequence values become
				// "Q1" and "Q2".
				IDMRecord newrec = new DMRecord();
				// loop output columns for each normalize column
				for (int i = 0; i < columnMetaOutput.size(); i++) {
					DMMetaColumn metacol = columnMetaOutput.get(i);
					if (metacol.getNormalize()) {
						// copy normalize value
						newrec.addData(record.getData(nomalizeCol.get(cnt).intValue()));
					}
					else if (metacol.getSequence()) {
						// populate sequence column
						if (bUseColumnNameForSeq) {
							newrec.addData(nomalizeColName.get(cnt));
						}
						else {
							newrec.addData(new Integer(cnt + 1).toString());
						}
					}
					else {
						// copy other columns
						newrec.addData(record.getData(columnMap.get(metacol.getColumnName()).intValue()));
					}
				}
				// output one record for each normalize field
				writeRecord(newrec);
			}
		}
		else {
			// normalizer section rule
			for (int cnt = 0; cnt < normalizeRecord; cnt++) {
				// Example: VAL with source "Q1, Q2" and NORMALIZE_RECORD 3 gives three rows whose
				// VAL is the Q1 value, the Q2 value, then "", with sequences "1" to "3"; column
				// names are never used as sequences here.
				IDMRecord newrec = new DMRecord();
				// loop output columns for each section
				for (int i = 0; i < columnMetaOutput.size(); i++) {
					DMMetaColumn metacol = columnMetaOutput.get(i);
					if (metacol.getNormalize()) {
						// copy normalize value
						List<String> listCol = mappingSource.get(metacol.columnName);
						// When there is no list, or the section index is past the end of the list,
						// the value is an empty string, so a short source list is padded with
						// blanks.
						if (listCol == null) {
							newrec.addData("");
						}
						else if (cnt >= listCol.size()) {
							newrec.addData("");
						}
						else {
							String cname = listCol.get(cnt);
							newrec.addData(record.getData(columnMap.get(cname).intValue()));
						}
					}
					else if (metacol.getSequence()) {
						// populate sequence column
						newrec.addData(new Integer(cnt + 1).toString());
					}
					else {
						// copy other columns
						newrec.addData(record.getData(columnMap.get(metacol.getColumnName()).intValue()));
					}
				}
				// output one record for each section
				writeRecord(newrec);
			}
		}
		return null;
	}

	
	public void run() {
		try {
			// If initialization fails, the input's right end and the output queue are closed and
			// stopFlag is set, so neighbouring stages see the stream end.
			if (initialized == false) {
				initialize();
			}
		}
		catch(DMTransformerException ex) {
			log.error("Initialize error at transformer plug-in [" + description + "]");
			String s = Messages.getString("System.Initial.Error", getName());
			log.error(s, ex);
			if (inputQueue[0] != null) {
				inputQueue[0].closeRightEnd();
			}
			closeOutputQueue();
			stopFlag = true;
			return;
		}
		
		startProcessTime = System.currentTimeMillis();
		
		try {			
			// Main body of transformer
			while (stopFlag == false) {
				long t1 = System.currentTimeMillis();
				IDMRecord record = getFromQueue();
				long t2 = System.currentTimeMillis();
				readElapsedTime += (t2 - t1);
				// The loop ends only when the queue returns no record and the producer has closed
				// the left end.
				if (record == null && inputQueue[0].isLeftEndClosed()) {
					close();
					break;
				}
				// Time from the read to the end of transform counts as transform time, which here
				// includes writing the split rows.
				IDMRecord newrecord = transform(record);
				long t3 = System.currentTimeMillis();
				transformElapsedTime += (t3 - t2);
				if (newrecord != null) {
					writeRecord(newrecord);
					long t4 = System.currentTimeMillis();
					writeElapsedTime += (t4 - t3);
				}
			}
		}
		catch(DMTransformerAbortException e){
			// An abort is reported through return code 101 and a short log line, while other
			// exceptions are logged with their stack trace.
			setError(e);
			returnCode = 101;
			log.error(e.getMessage());
		}		
		catch(Exception e){
			setError(e);
			String msg = Messages.getString("DMTransformer.ExceptionMessage", 
				getName(), e.getMessage());
			log.error(msg, e);
		}
		finally{
			// The queues are closed on a normal end and on any exception, so the stages on both
			// sides are released.
			if (inputQueue[0] != null) {
				inputQueue[0].closeRightEnd();
			}
			closeOutputQueue();
		}
		
		endProcessTime = System.currentTimeMillis();
	}
}
