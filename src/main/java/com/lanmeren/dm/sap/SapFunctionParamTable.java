/*
 * Holds a named, typed table of SAP function parameters in insertion order, plus an optional data
 * store whose name also sets the bUseDataStore flag.
 */
package com.lanmeren.dm.sap;

import java.util.ArrayList;
import java.util.List;

public class SapFunctionParamTable {

	public String name = "";
	public String type = "";
	public boolean bUseDataStore = false;
	public String sDataStoreName = "";
	public boolean bSingle = false;
	
	public List<SapFunctionParameter> params = new ArrayList<SapFunctionParameter>();
	
	public SapFunctionParamTable(String name, String type){
		this.name = name;
		this.type = type;
	}
	
	/**
	 * A null or empty name clears both fields, so after this call the flag is true exactly when
	 * the name is non-empty.
	 */
	public void setDataStore(String dsname){
		if(dsname == null || dsname.equals("")){
			bUseDataStore = false;
			sDataStoreName = "";
		}else{
			bUseDataStore = true;
			sDataStoreName = dsname;
		}
	}
	
	public void addParameter(SapFunctionParameter p){
		params.add(p);
	}
	
	/**
	 * The index goes straight to List.get, so out-of-range values throw IndexOutOfBoundsException.
	 */
	public SapFunctionParameter getParameter(int index){
		return params.get(index);
	}
	
	
}
