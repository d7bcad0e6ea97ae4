/*
 * Holds a named list of SapFunctionParameter members in the order they are added. addMember
 * returns the new count, getMember gives null for an index at or past the end, and getMemberName
 * collects each member's name field.
 */
package com.lanmeren.dm.sap;

import java.util.ArrayList;
import java.util.List;

public class SapFunctionStructure {
	
	public String name = "";
	
	public List<SapFunctionParameter> memberList = new ArrayList<SapFunctionParameter>();
	
	public SapFunctionStructure(String name) {
		this.name = name;
	}
	
	public int addMember(SapFunctionParameter member) {
		memberList.add(member);
		return memberList.size();
	}
	
	public SapFunctionParameter getMember(int index) {
		if(index>=memberList.size())
			return null;
		else
			return memberList.get(index);
	}
	
	public List<String> getMemberName() {
		List<String> namelist = new ArrayList<String>();
		for(int i=0;i<memberList.size();i++) {
			namelist.add(memberList.get(i).name);
		}
		return namelist;
	}
	
	/**
	 * Get the member size
	 */
	public int size() {
		return memberList.size();
	}
}
