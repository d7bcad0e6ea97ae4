/*
 * Provides the base for column rules. Each rule holds a column index, a lookup map and a format
 * string, all filled through setters. Subclasses implement initialize for checks done once before
 * use, and check, which returns the value to store or throws DMTransformerException.
 */
package com.lanmeren.dm.dataquality;

import com.lanmeren.dm.core.DMTransformerException;

import java.util.HashMap;

public abstract class DQRule {
	public static final int MAPPING_RULE = 1;
	public static final int LOOKUP_RULE = 2;
	public static final int FORMAT_RULE = 3;
	public static final int RANGE_RULE = 4;
	public static final int NULL_RULE = 5;
	
	protected int typeOfRule = 0;
	protected int columnIndex = 0;
	/**
	 * Used by the lookup-based subclasses; putLookupValue overwrites the replacement when a key is
	 * repeated.
	 */
	protected HashMap<String, String> lookup;
	protected String format = "";
	protected boolean requireInLookup = false;
	
	public DQRule() {
		lookup = new HashMap<String, String>();	
	}
	
	public int getTypeOfRule() {
		return typeOfRule;
	}
	
	public void setTypeOfRule(int rule) {
		typeOfRule = rule;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
	
	public void putLookupValue(String f, String r) {
		lookup.put(f, r);
	}
	
	public String getFormat() {
		return format;
	}
	
	public void setFormat(String f) {
		format = f;
	}
	
	public abstract void initialize() throws DMTransformerException;
	
	public abstract String check(String data) throws DMTransformerException;

}
