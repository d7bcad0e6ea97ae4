/*
 * Buffers every incoming record, then on close sorts them by the output columns, in the order
 * those columns are listed, and writes them out. initialize maps each output column name to its
 * input position and picks a string, long or double comparison from the input column's type.
 * transform only collects records and returns null, so nothing is emitted until close. A column
 * flagged groupBy sorts descending; the others sort ascending.
 */
package com.lanmeren.dm.sort;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortTransformer extends DMTransformer implements Comparator<IDMRecord>{
	
	/**
	 * Input-record indexes, one per output column, filled in output order up to totalSortedColumn.
	 */
	protected int[] sortedColumn = null;
	protected int[] sortedColumnType = null; // 0: string, 1: long, 2: double
	/**
	 * True means ascending; false, set for groupBy columns, flips the comparison result.
	 */
	protected boolean[] sortedOrderFlag = null;
	protected int totalSortedColumn = 0;
	
	protected List<IDMRecord> datalist = null;
	protected String uuid = "";	
	
	public void initialize() throws DMTransformerException {
		
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}
		
		columnMetaOutput = prop.getColumnMetaOutput();
		if (columnMetaOutput == null) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}
		
		Map<String, Integer> colLocationMap = new HashMap<String, Integer>();
		for (int i=0; i < columnMetaInput.size(); i++) {
			colLocationMap.put(columnMetaInput.get(i).columnName, new Integer(i));
		}
		// Sized to the output columns; initialize throws if any output column is missing from the
		// input, so totalSortedColumn ends equal to this size.
		sortedColumn = new int[columnMetaOutput.size()];
		sortedColumnType = new int[columnMetaOutput.size()];
		sortedOrderFlag = new boolean[columnMetaOutput.size()];
		totalSortedColumn = 0;
		for (DMMetaColumn mc : columnMetaOutput) {
			if (colLocationMap.containsKey(mc.columnName)) {
				Integer loc = colLocationMap.get(mc.columnName);
				sortedColumn[totalSortedColumn] = loc;				
				DMMetaColumn mcInput = columnMetaInput.get(loc);
				// Input type 1 compares as long; types 5, 12 and 13 compare as double; any other
				// type compares as string.
				if (mcInput.getType() == 1) {
					sortedColumnType[totalSortedColumn] = 1;					
				} else if (mcInput.getType() == 5
						|| mcInput.getType() == 12
						|| mcInput.getType() == 13) {
					sortedColumnType[totalSortedColumn] = 2;
				} else {
					sortedColumnType[totalSortedColumn] = 0;
				}
				if (mc.groupBy) {
					sortedOrderFlag[totalSortedColumn] = false;
				} else {
					sortedOrderFlag[totalSortedColumn] = true;
				}
				
				totalSortedColumn++;
			} else {
				String msg = "Sorted column '" + mc.columnName + "' is not existing in input";
				throw new DMTransformerException(msg);
			}
		}
		datalist = new ArrayList<IDMRecord>();
		
		initialized = true;
	}
	
	protected void close() throws DMTransformerException {
		// Sorting must run before clear, since clear drops the buffered records.
		sortOutput();
		datalist.clear();
	}

	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		// Returning null emits nothing now; records are written only by sortOutput.
		datalist.add(record);
		return null;
	}
	
	protected void sortOutput() throws DMTransformerException {
		IDMRecord[] a = datalist.toArray(new IDMRecord[0]);
		// Arrays.sort on objects is stable, so records equal on every sort column keep their
		// arrival order.
		Arrays.sort(a, this);
		for (int i=0; i < a.length; i++) {
			writeRecord(a[i]);
		}
	}

	public int compare(IDMRecord o1, IDMRecord o2) {
		for (int i=0; i < totalSortedColumn; i++) {
			int r = 0;
			if (sortedColumnType[i] == 0) {
				// String comparison is lexicographic, so "10" sorts before "9".
				r = o1.getData(sortedColumn[i]).compareTo(o2.getData(sortedColumn[i]));
			} else if (sortedColumnType[i] == 1) {
				Long n1 = null, n2 = null;
				try {
					n1 = Long.valueOf(o1.getData(sortedColumn[i]));
				} catch (NumberFormatException e) {					
				}
				try {
					n2 = Long.valueOf(o2.getData(sortedColumn[i]));
				} catch (NumberFormatException e) {					
				}
				// Values that fail to parse count as smaller than any number and equal to each
				// other, so "" sorts before "-5".
				if (n1 == null && n2 == null) {
					r = 0;
				} else if (n1 == null && n2 != null) {
					r = -1;
				} else if (n1 != null && n2 == null) {
					r = 1;
				} else {
					r = n1.compareTo(n2);
				}
				
			} else if (sortedColumnType[i] == 2) {
				Double d1 = null, d2 = null;
				try {
					d1 = Double.valueOf(o1.getData(sortedColumn[i]));
				} catch (NumberFormatException e) {					
				}
				try {
					d2 = Double.valueOf(o2.getData(sortedColumn[i]));
				} catch (NumberFormatException e) {					
				}
				if (d1 == null && d2 == null) {
					r = 0;
				} else if (d1 == null && d2 != null) {
					r = -1;
				} else if (d1 != null && d2 == null) {
					r = 1;
				} else {
					r = d1.compareTo(d2);
				}
			}

			// The first column that differs decides the result; later columns only break ties. For
			// a descending column where o1 is smaller, this returns 1.
			if (r < 0) {
				if (sortedOrderFlag[i]) {
					return -1;
				} else {
					return 1;
				}
			} else if (r > 0) {
				if (sortedOrderFlag[i]) {
					return 1;
				} else {
					return -1;
				}
				
			}
		}
		return 0;
	}
}
