/*
 * Compares two input queues by their key columns in a merge, and writes each record to the output
 * with an extra trailing status column that tells whether it matched. initialize checks that
 * exactly two queues exist and that the metadata agrees, then collects key positions, key types
 * and the output columns whose rule is "diff". run reads from one or both queues depending on the
 * last key comparison, classifies the pair with comparekKey and colEqual, and emits through
 * putIntoOutput. Records pair correctly only when both queues arrive sorted by key in the same
 * ascending order.
 */
package com.lanmeren.dm.diff;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

public class DiffTransformer extends DMTransformer
{
	private int nAvailableQueue	= 0;
	private List<DMMetaColumn> columnMetaInput2	= null;
	
	private IDMRecord record;
	private IDMRecord record2;
	private List<Integer> keyColumns;
	private List<Integer> keyColumns2;
	private List<Integer> compareColumns;
	/**
	 * Data type of each key column, taken from the first input's metadata in the same order as
	 * keyColumns; it selects numeric or string comparison in comparekKey.
	 */
	private int[] keyTypes;
	
	/**
	 * Set from the TWO_WAY_DIFF property; when true, second-queue records are also emitted (SC and
	 * SN), otherwise only first-queue records appear in the output.
	 */
	private boolean twoWayDiff = false;
	
	public void initialize() throws DMTransformerException
	{
		if (initialized)
			return;
		
		columnMetaOutput = prop.getColumnMetaOutput();
		if (columnMetaOutput == null)
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		
		// get available queue
		for (int q=0; q<inputQueue.length && inputQueue[q] != null; ++q)
			++nAvailableQueue;
		if (nAvailableQueue != 2) {
			String msg = "Input data queue must be 2";
			DMTransformerException e = new DMTransformerException(msg);
			throw e; 
		}
		
		columnMetaInput = prop.getColumnMetaInput(0);
		columnMetaInput2 = prop.getColumnMetaInput(1);
		
		if (columnMetaInput.isEmpty()) {
			String msg = "First data queue is empty";
			DMTransformerException e = new DMTransformerException(msg);
			throw e; 
		}
		
		if (columnMetaInput2.isEmpty()) {
			String msg = "Second data queue is empty";
			DMTransformerException e = new DMTransformerException(msg);
			throw e; 
		}

		if (columnMetaInput.size() != columnMetaInput2.size()) {
			String msg = "The input data queues size not equal";
			DMTransformerException e = new DMTransformerException(msg);
			throw e; 
		}
		
		// output size plus 1
		if (columnMetaInput.size()+1 != columnMetaOutput.size()) {
			String msg = "'Size of output column' != 'size of input column + 1'";
			DMTransformerException e = new DMTransformerException(msg);
			throw e;
		}
		
		String stemp = prop.getProperty("TWO_WAY_DIFF");
		if ("true".equals(stemp))
			twoWayDiff = true;
		System.out.println("TWO_WAY_DIFF="+twoWayDiff);
		
		int i = 0;
		keyColumns = new LinkedList<Integer>();
		for (DMMetaColumn col: columnMetaInput) {
			if (col.keyColumn == true) {
				keyColumns.add(new Integer(i));
			}
			++i;
		}
		keyTypes = new int[keyColumns.size()];
		i = 0;
		for (Integer col: keyColumns) {
			keyTypes[i++] = columnMetaInput.get(col).dataType;
		}
		if (keyColumns.isEmpty()) {
			String msg = "First key column is empty";
			DMTransformerException e = new DMTransformerException(msg);
			throw e; 
		}
			
		i = 0;
		keyColumns2 = new LinkedList<Integer>();
		for (DMMetaColumn col: columnMetaInput2) {
			if (col.keyColumn == true) {
				keyColumns2.add(new Integer(i));
			}
			++i;
		}

		if (keyColumns2.isEmpty()) {
			String msg = "Second key column is empty";
			DMTransformerException e = new DMTransformerException(msg);
			throw e; 
		}
		
		i = 0;
		compareColumns = new LinkedList<Integer>();
		// Compared columns are picked from the output metadata, but output column i mirrors input
		// column i below the input size, so colEqual can use the same indexes on input records.
		for (DMMetaColumn col: columnMetaOutput) {
			if ("diff".equals(col.rule))
				compareColumns.add(new Integer(i));
			++i;
		}
		
		if (compareColumns.isEmpty()) {
			String msg = "Compared column is empty";
			DMTransformerException e = new DMTransformerException(msg);
			throw e; 
		}
		
		initialized = true;
	}
	
	protected void close() throws DMTransformerException {
		String msg = "Diff Transformer ["+getName()+"] closed.";
		log.message(msg);
	}
	
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		return null;
	}

	/*
	 * compare key of this->record & this->record2
	 * 0	equal
	 * <0	record < record2
	 * >0	record > record2
	 * @return compared value
	 */
	private int comparekKey() {
		
		// A missing record sorts after a present one so that the remaining side is drained: with
		// record null and record2 present the result is -1, and with both null it is 0.
		if (record != null) {
			if (record2 != null) {
				int i = 0;
				int ret = 0;
				for (Integer col: keyColumns) {
					String v1 = record.getData(col);
					String v2 = record2.getData(col);
					switch (keyTypes[i]) {
					// these key types are compared numerically
					case 1:
					case 5:
					case 12:
					case 13:
						// The text is parsed as numbers, so "10" sorts above "9" here, although as
						// strings it would sort below.
						Double d1 = Double.valueOf(v1);
						Double d2 = Double.valueOf(v2);
						ret = d1.compareTo(d2);
						break;
					default:
						ret = v1.compareTo(v2);
					}
					if (ret != 0) 
						return ret;
					++i;
				}
				return 0;
			} else {
				// this->record > this->record2 
				return 1;
			}
		} else if (record2 != null){
			// this->record < this->record2
			return -1;
		}
		
		return 0;
	}

	/**
	 * Fields are compared with equals: two nulls count as equal, a null against a value counts as
	 * different, and any differing compared column makes the records unequal.
	 */
	private boolean colEqual() {
		for (Integer i: compareColumns) {
			Object obj1 = record.getDataObject(i);
			Object obj2 = record2.getDataObject(i);
			if (obj1 != null) {
				if (obj1.equals(obj2) == false)
					return false;
			} else if (obj2 != null)
				return false;
		}
		
		return true;
	}
	
	/**
	 * return a record from a dedicated queue
	 * @param q
	 * @return a DM record
	 * @throws DMTransformerException
	 */
	protected IDMRecord getFromQueue(int q) throws DMTransformerException {
		// A null from remove means end of data only if the queue's left end is closed; otherwise
		// it is reported as an error.
		Object obj = inputQueue[q].remove();
		if (obj == null) {
			if (inputQueue[q].isLeftEndClosed() == true)
				return null;
			String s = Messages.getString("DMTransformer.10");
			DMTransformerException e = new DMTransformerException(s);
			throw e;
		}
		
		// The count is raised before the type check, so the number in the error message includes
		// the offending object.
		++recordCount;
		if (obj instanceof IDMRecord) 
			return (IDMRecord) obj;
		
		String s = MessageFormat.format(Messages.getString("DMTransformer.11"), Long.valueOf(recordCount));
		DMTransformerException e = new DMTransformerException(s);
		throw e;
	}

	public void run() {
		try {
			if (initialized == false)
				initialize();
		} catch (DMTransformerException ex) {
			log.error("Initialize error at transformer plug-in ["+description+"]");
			String s = MessageFormat.format(Messages.getString("DMTransformer.1"), getName());
			log.error(s, ex);
			
			// Closes every input's right end and the output even though no data was processed.
			for (int q=0; q<nAvailableQueue; ++q) {
				if (inputQueue[q] != null)
					inputQueue[q].closeRightEnd();
			}
			closeOutputQueue();
			stopFlag = true;
			return;
		}
		
		startProcessTime = System.currentTimeMillis();
		int cmpKey = 0;
		try {
			while (stopFlag == false) {
				long t1 = System.currentTimeMillis();
				// Which side is read follows the previous comparison: equal keys consume both
				// queues, a smaller first key advances queue 0, and a larger one advances queue 1,
				// keeping the other record for the next comparison. For keys 1,3 and 2,3: 1<2
				// gives MN, then 3>2 gives SN, then 3=3 gives EQ or MC.
				if (cmpKey == 0) {
					record = getFromQueue(0);
					record2 = getFromQueue(1);
				} else if (cmpKey < 0) {
					record = getFromQueue(0);
				} else {
					record2 = getFromQueue(1);
				}
				long t2 = System.currentTimeMillis();
				readElapsedTime += (t2-t1);
				
				cmpKey = comparekKey();
				if (cmpKey == 0) {
					// all key fields equal
					if (record != null) {
						if (colEqual()) {
							putIntoOutput(record, "EQ");
						} else {
							putIntoOutput(record, "MC");
							if (twoWayDiff)
								putIntoOutput(record2, "SC");
						}
					} else {
						// both records null: normal stop
						if (inputQueue[0].isLeftEndClosed() == true && 
								inputQueue[1].isLeftEndClosed() == true)
							stopFlag = true;
					}
				} else if (cmpKey > 0) {
					// record > record2
					if (record2 != null) {
						if (twoWayDiff)
							putIntoOutput(record2, "SN");
					} else if (inputQueue[1].isLeftEndClosed() == true){
						putIntoOutput(record, "MN");
						cmpKey = -1;
					}
				} else {
					// record < record2
					if (record != null)
						putIntoOutput(record, "MN");
					else if (inputQueue[0].isLeftEndClosed() == true) {
						// Queue 0 is exhausted, so the held second record has no match; cmpKey 1
						// makes the next pass read only queue 1.
						if (twoWayDiff)
							putIntoOutput(record2, "SN");
						cmpKey = 1;
					}
				}
			}
			
			close();
		} catch (Exception e) {
			setError(e);
			String msg = Messages.getString("DMTransformer.ExceptionMessage", 
					getName(), e.getMessage());
			log.error(msg, e);
		} finally {
			// Closes the inputs' right ends and the output whether the loop ended normally or by
			// exception.
			for (int q=0; q<nAvailableQueue; ++q) {
				if (inputQueue[q] != null)
					inputQueue[q].closeRightEnd();
			}
			closeOutputQueue();
		}

		endProcessTime = System.currentTimeMillis();
	}

	private void putIntoOutput(IDMRecord record, String status) throws DMTransformerException {
		long t0 = System.currentTimeMillis();
		
		// Fields are copied by position in input order, and the status goes last.
		IDMRecord newrecord = new DMRecord(columnMetaOutput.size());
		for (int i=0; i<record.size(); ++i)
			newrecord.addData(record.getData(i));
		newrecord.addData(status);
		
		writeRecord(newrecord);
		long t1 = System.currentTimeMillis();
		writeElapsedTime += (t1-t0);
	}
}
