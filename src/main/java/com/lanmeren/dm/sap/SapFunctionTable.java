/*
 * Describes a named table parameter: a header of column names, rows of SapFunctionParameter cells,
 * and an optional data-store name. Rows are built with addRow, which returns the new row's index,
 * and then addParameter calls fill that row.
 */
package com.lanmeren.dm.sap;

import java.util.ArrayList;
import java.util.List;

public class SapFunctionTable {

	public String name = "";
	
	public List<String> header = new ArrayList<String>();
	
	public List<List<SapFunctionParameter>> rowList = new ArrayList<List<SapFunctionParameter>>();
	
	public boolean bUseDataStore = false;
	
	public String sDataStoreName = "";
	
	public SapFunctionTable(String name) {
		this.name = name;
	}
	
	public void addHeader(String hname) {
		header.add(hname);
	}
	
	public String getHeader(int index) {
		return header.get(index);
	}
	
	public int addRow() {
		List<SapFunctionParameter> plist = new ArrayList<SapFunctionParameter>();
		rowList.add(plist);
		return rowList.size()-1;
	}
	
	/**
	 * Appends to the last row, so addRow must be called first; on an empty row list, get(-1)
	 * throws.
	 */
	public void addParameter(SapFunctionParameter member) {
		rowList.get(rowList.size()-1).add(member);
	}
	
	public void addParameter(int row,SapFunctionParameter member) {
		rowList.get(row).add(member);
	}
	
	public SapFunctionParameter getParameter(int row,int col) {
		List<SapFunctionParameter> plist = rowList.get(row);
		// Cells past the end of a row give null, but a row index out of range still throws.
		if(col >= plist.size())
			return null;
		else
			return plist.get(col);
	}
	
	public List<String> getHeader() {
		return header;
	}
	
	public int sizeOfHeader() {
		return header.size();
	}
	
	public int sizeOfRow() {
		return rowList.size();
	}
	
	/**
	 * Data-store use is turned on only for a non-empty name; null or "" turns it off and clears
	 * the name.
	 */
	public void setDataStore(String dsname) {
		if(dsname==null || dsname.equals("")) {
			bUseDataStore = false;
			sDataStoreName = "";
		} else {
			bUseDataStore = true;
			sDataStoreName = dsname;
		}
	}
}
