package com.lanmeren.dm.flatten;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * transform records by combining parent-child relationship of data
 * 
 * In horizontal mode every path from a first level key down to a leaf
 * (or down to the max depth level) is written out as one record,
 * one key per column.
 * Vertical mode is not implemented.
 * 		
 * limitation:
 * 		a. max depth level must be between 0 and 512
 * 
 */
public class FlattenTransformer extends DMTransformer {

	public final int FLATTEN_MODE_HORIZONTAL=0;
	public final int FLATTEN_MODE_VERTICAL=1;
	
	// flattening mode
	// "0"=Horizontal; "1"=Vertical
	private int flattenMode=FLATTEN_MODE_HORIZONTAL;
	
	// store the parent key for all records
	private List<String> parentKeyList = new ArrayList<String>();
	// store the child key corresponding to above parent key
	private List<String> childKeyList = new ArrayList<String>();
	
	// store all parent keys excluding duplicates
	private Set<String> parentKeySet = new HashSet<String>();
	// store all child keys excluding duplicates
	private Set<String> childKeySet = new HashSet<String>();
	
	// store parent key/child key map, excluding duplicates
	private Map<String, String> keyMap = new HashMap<String, String>();
	// parent key colname
	private String parentKeyColName = "";
	// child key colname
	private String childKeyColName = "";
	// parent key col# in the record[]
	private int nParentCol = -1;
	// child key col# in the record[]
	private int nChildCol = -1;
	// max depth level to flatten in horizontal mode
	private int maxDepthLevel = 0;
	private boolean bFillLastKey=false;
	private boolean bCombineAll=false;
	private boolean bIncludeTopLevel=false;
	
	/**
	 * One slot per depth level, filled from index 0 downward during a walk and reused for every
	 * path; sized in initialize, so a max depth of 0 leaves it empty.
	 */
	private String[] flattenRecord=null;
	
	@Override
	public void initialize() throws DMTransformerException {	
		if (initialized) {
			return;
		}
		// get input meta data
		this.columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			// input column meta data is empty
			String msg = Messages.getString("System.Initial.ColumnMetaEmpty"); //$NON-NLS-1$
			throw new DMTransformerException(msg);
		}
		// get output meta data
		this.columnMetaOutput = prop.getColumnMetaOutput();
		if (columnMetaOutput == null) {
			// output column meta data is empty
			String msg = Messages.getString("System.Initial.ColumnMetaEmpty"); //$NON-NLS-1$
			throw new DMTransformerException(msg);
		}
		// get parent key and child key column name
		String temp = prop.getProperty("PARENT_KEY_COLUMN");
		if ((temp != null) && (!temp.equals(""))) {
			parentKeyColName = temp.trim();
		}
		temp = prop.getProperty("CHILD_KEY_COLUMN");
		if ((temp != null) && (!temp.equals(""))) {
			childKeyColName = temp.trim();
		}
		// Both names default to empty, so leaving both properties unset also fails here.
		if (parentKeyColName.equalsIgnoreCase(childKeyColName)) {
			String msg = "Parent key column is same as child key column.";
			throw new DMTransformerException(msg);
		}
		// get max flatten depth level in horizontal mode
		temp = prop.getProperty("MAX_DEPTH_LEVEL");
		if (temp != null) {
			try {
				int n = Integer.parseInt(temp);
				// Assigned before the range check, but any failure below is rethrown with the
				// generic message, so the range text never reaches the caller.
				maxDepthLevel = n;
				if (n<0 || n>512) {
					// incorrect depth level
					throw new DMTransformerException(
							"Incorrect max depth level, can not be less than 0 or greater than 512");
				}
			} catch (Exception e) {
				// incorrect depth level
				throw new DMTransformerException("Incorrect max depth level");
			}
		}
		
		// Matches ignore case, and the parent match wins when one column name fits both.
		for (int i = 0; i < columnMetaInput.size(); i++) {
			DMMetaColumn mc = columnMetaInput.get(i);
			if (mc.getColumnName().equalsIgnoreCase(parentKeyColName))
				nParentCol = i;
			else if (mc.getColumnName().equalsIgnoreCase(childKeyColName))
				nChildCol = i;
		}
		
		if (nParentCol == -1) {
			String msg = "Can not find parent column '" + parentKeyColName
					+ "' in input meta column.";
			throw new DMTransformerException(msg);
		}
		if (nChildCol == -1) {
			String msg = "Can not find child column '" + childKeyColName
					+ "' in input meta column.";
			throw new DMTransformerException(msg);
		}
		// get fill last key type
		temp=prop.getProperty("FILL_LAST_KEY");
		if (StringUtil.isBlank(temp)) {
			bFillLastKey=false;
		}
		else if (temp.equals("true")) {
			bFillLastKey=true;
		}
		else {
			bFillLastKey=false;
		}
		// get combine all type
		temp=prop.getProperty("COMBINE_ALL");
		if (StringUtil.isBlank(temp)) {
			bCombineAll=false;
		}
		else if (temp.equals("true")) {
			bCombineAll=true;
		}
		else {
			bCombineAll=false;
		}
		// get include top level type
		temp=prop.getProperty("INCLUDE_TOP_LEVEL");
		if (StringUtil.isBlank(temp)) {
			bIncludeTopLevel=false;
		}
		else if (temp.equals("true")) {
			bIncludeTopLevel=true;
		}
		else {
			bIncludeTopLevel=false;
		}
		// init record buffer array
		flattenRecord=new String[maxDepthLevel];
		
		initialized=true;
	}

	@Override
	protected void close() throws DMTransformerException {
		
		// Resets the count so it reflects flattened output rows, not the input records taken in by
		// transform.
		recordCount=0;
		// all records now loaded in, finish parent-child relationship
		// scan all parent keys, for each parent key match child key
		if (flattenMode==FLATTEN_MODE_HORIZONTAL) {
			flattenHorizontal();
		}
		else if (flattenMode==FLATTEN_MODE_VERTICAL) {
			// not implemented
			flattenVertical();
		}
		String msg = "Flatten Transformer [" + getName() + "]:";
		log.message(msg);
	}
	
	private void clearFlattenRecord() {
		for(int i=0;i<maxDepthLevel;i++) {
			flattenRecord[i]="";
		}
	}
	
	private void writeOutFlattenRecord(int level) throws DMTransformerException {
		IDMRecord record=null;
		// Combined output holds one extra leading column for the concatenated keys, inserted after
		// the loop.
		if (bCombineAll==true) {
			// output all key combination in first column
			record=new DMRecord(maxDepthLevel+1);
		}
		else {
			// output single key at each level
			record=new DMRecord();
		}
		
		StringBuffer sbuf=new StringBuffer();
		// Always emits maxDepthLevel key columns; levels deeper than the path are blank or, with
		// fill last key, repeat the deepest key. Example: depth 4, path A,B and fill on gives
		// A,B,B,B and combined "ABBB".
		for(int i=0;i<maxDepthLevel;i++) {
			if (i<=level) {
				record.addData(flattenRecord[i]);
				if (bCombineAll==true) {
					sbuf.append(flattenRecord[i]);
				}
			}
			else {
				// last level key, fill out last key
				if (bFillLastKey==true) {
					record.addData(flattenRecord[level]);
					if (bCombineAll==true) {
						sbuf.append(flattenRecord[level]);
					}
				}
				else {
					record.addData("");
				}
			}
		}
		
		if (bCombineAll==true) {
			// Index 0 puts the combined string ahead of the per-level keys.
			record.addData(0, sbuf.toString());
		}
		
		this.writeRecord(record);

		recordCount++;
	}
	
	private void flattenHorizontal() throws DMTransformerException {
		// find parent key, which is not in Child Key
		List<String> first = findFirstLevel();
		// create 1st column
		if (first.size()<=0) {
			// Every parent also appears as a child, for instance in a pure cycle, so no root
			// exists.
			String msg = "Can not find the first level key";
			throw new DMTransformerException(msg);
		}
		int level=0;
		for (int i = 0; i < first.size(); i++) {
			String key = first.get(i);
			// find all child records
			flattenByLevel(level, key);
		}
	}
	
	private void flattenByLevel(int level, String pkey) throws DMTransformerException {
		if (level >= maxDepthLevel) {
			// no depth level left to fill
			return;
		}
		// A new path starts at the top level, so stale keys from the previous path are blanked.
		if (level == 0)	{
			clearFlattenRecord();
		}
		
		flattenRecord[level]=pkey;
		boolean bEnd=false;
		if (isEndLeaf(pkey)==true) {
			// last child found
			bEnd=true;
		}
		// Stops the walk so the level never passes the buffer size, and also truncates deeper
		// chains.
		if (level==maxDepthLevel-1) {
			// max depth level reached
			bEnd=true;
		}
		if (bEnd==true) {
			// write out flatten record
			writeOutFlattenRecord(level);
		} else {
			// No cycle guard: a key that leads back to itself below the top keeps recursing until
			// max depth stops it.
			List<String> child=findChildLevel(pkey);
			for (int i = 0; i < child.size(); i++) {
				String key = child.get(i);
				flattenByLevel(level+1, key);
			}
		}
	}
	
	/**
	 * A key is a leaf when it never appears as a parent, so a key whose only child is itself is
	 * not a leaf.
	 */
	private boolean isEndLeaf(String key) {
		if (parentKeySet.contains(key)==true) {
			// this is not leaf
			return(false);
		}
		else {
			// leaf is found
			return(true);
		}
	}

	private List<String> findFirstLevel() {
		List<String> first=new ArrayList<String>();
		for (int i = 0; i < parentKeyList.size(); i++) {
			String parentkey = parentKeyList.get(i);
			// Top-level parents are those never seen as a child.
			if (childKeySet.contains(parentkey) == false) {
				// parent key not found in child key, so parentkey is the first
				if (bIncludeTopLevel==true) {
					// Each top-level parent is listed once, however many children it has.
					if (first.contains(parentkey)==false) {
						first.add(parentkey);
					}
				}
				else {
					// Without the top level, the walk starts at its children; one entry per input
					// row, so duplicate rows give duplicate output paths.
					first.add(childKeyList.get(i));
				}
			}
		}
		return(first);
	}

	private List<String> findChildLevel(String pkey) {
		List<String> child=new ArrayList<String>();
		for (int i = 0; i < parentKeyList.size(); i++) {
			// Scans every stored row per lookup, so the walk costs rows times visited nodes; child
			// order follows input order.
			if (parentKeyList.get(i).equals(pkey)==true) {
				child.add(childKeyList.get(i));
			}
		}
		return(child);
	}
	
	private void flattenVertical()  {
		
		// not implemented yet

	}

	@Override
	protected IDMRecord transform(IDMRecord record)
			throws DMTransformerException {
		// save parent/child relationship, records are written out on close
		String parentkey = record.getData(nParentCol);
		String childkey = record.getData(nChildCol);
		parentKeyList.add(parentkey);
		childKeyList.add(childkey);
		// add to unique set
		if (parentKeySet.contains(parentkey) == false) {
			parentKeySet.add(parentkey);
		}
		if (childKeySet.contains(childkey) == false) {
			childKeySet.add(childkey);
		}
		
		// add to key map
		keyMap.put(parentkey, childkey);
		// Returning null holds back output; flattened records are written only in close.
		return null;
	}
}
