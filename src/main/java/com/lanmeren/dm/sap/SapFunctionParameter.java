/*
 * Represents one SAP function parameter as a name, type and string value. A type equal to
 * STRUCTURE, ignoring case, gets a SapFunctionStructure at construction, holding nested member
 * parameters. The member methods all go through that structure, so they throw NullPointerException
 * when it is null.
 */
package com.lanmeren.dm.sap;

import java.util.ArrayList;
import java.util.List;

public class SapFunctionParameter {

	public String name = "";
	public String type = "";
	public String value = "";
	
	public SapFunctionStructure structure = null;

	/**
	 * Leaves type empty and structure null, so isStructure is false.
	 */
	public SapFunctionParameter(){
	}
	
	public SapFunctionParameter(String name, String type){
		this.name = name;
		this.type = type;
		if(type.equalsIgnoreCase("STRUCTURE")){
			structure = new SapFunctionStructure(name);
		}
	}

	/**
	 * Reads the current public type, so changing type after construction can report true while
	 * structure is still null.
	 */
	public boolean isStructure(){
		if(type.equalsIgnoreCase("STRUCTURE")){
			return true;
		}
		return false;
	}
	
	public SapFunctionStructure getStructure(){
		return structure;
	}
	
	/**
	 * Returns structure.size() read after the add.
	 */
	public int addStructureMember(SapFunctionParameter param){
		structure.addMember(param);
		return structure.size();
	}
	
	public SapFunctionParameter getMember(int index){
		// An index equal to or above size does not reach structure.getMember, so
		// such indexes return null.
		if(index >= structure.size()){
			return null;
		}else{
			return structure.getMember(index);
		}
	}

	/**
	 * Names are listed in member index order, starting at index 0.
	 */
	public List<String> getMemberName(){
		List<String> namelist = new ArrayList<String>();
		for(int i=0; i<structure.size(); i++){
			namelist.add(structure.getMember(i).name);
		}
		return namelist;
	}

	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	
}
