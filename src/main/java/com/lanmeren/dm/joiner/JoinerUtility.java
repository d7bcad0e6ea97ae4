/*
 * Parses references shaped like @@NAME(COLUMN): checkSynatx validates the shape, and the two
 * getters extract the upper-cased name before "(" and the column inside the parentheses. All
 * methods report problems through the public errorMsg field, not exceptions, so callers read it
 * after a false or null result; the getters clear it on success, while checkSynatx only writes it
 * on failure.
 */
package com.lanmeren.dm.joiner;

public class JoinerUtility
{
	/**
	 * Each failing call replaces this message; it is never appended to.
	 */
	public String errorMsg = "";
	
	/**
	 * Any occurrence of "@@" counts, not only a leading one.
	 */
	public boolean isDynamicReference(String text) {
		int idx = text.indexOf("@@");
		
		if ( idx != -1 ) 
			return true;
		else
			return false;
	}
	/**
	 * Text not starting with @@ returns false without setting errorMsg, so false alone does not
	 * mean a syntax error. Parts are not trimmed, so "@@ (c)" passes with the name " ".
	 */
	public boolean checkSynatx(String text) {
		
		if ( text.startsWith("@@") ) {
			int idx1 = text.indexOf("(");
			if ( idx1 == -1 ) {
				this.errorMsg = "Incorrect Joiner/DataStore reference syntax, can not find ( in '"+text + "'";
				return false;				
			}
			
			// The first ")" after "(" is used.
			int idx2 = text.indexOf(")", idx1);
			if ( idx2 == -1 ) {
				this.errorMsg = "Incorrect Joiner/DataStore reference syntax, can not find ) in '"+text + "'";
				return false;				
			}
			
			// For "@@DS(col)", idx1 is 4 and idx2 is 8, giving dsname "DS" and refcol "col".
			String dsname = text.substring(2,idx1);
			String refcol = text.substring(idx1+1,idx2);
			
			if ( dsname.equals("") ) {
				this.errorMsg = "Incorrect Joiner/DataStore reference syntax, plugin name is empty '"+text + "'";
				return false;								
			}

			if ( refcol.equals("") ) {
				this.errorMsg = "Incorrect Joiner/DataStore reference syntax, column name is empty '"+text + "'";
				return false;								
			}
			
			return true;
		} else{
			return false;
		}
	}
	
	/**
	 * Returns the part between @@ and the first "(", trimmed and upper-cased; errorMsg is cleared
	 * on success.
	 */
	public String getPluginRefName(String text) {
		if ( text.startsWith("@@") ) {
			int idx1 = text.indexOf("(");
			if ( idx1 == -1 ) {
				this.errorMsg = "Incorrect Joiner/DataStore reference syntax, can not find ( in '"+text + "'";
				return null;				
			}
			
			int idx2 = text.indexOf(")");
			if ( idx2 == -1 ) {
				this.errorMsg = "Incorrect Joiner/DataStore reference syntax, can not find ) in '"+text + "'";
				return null;				
			}

			// Unlike checkSynatx, an empty name is not rejected here, so "@@(x)" returns an empty
			// string.
			String dsname = text.substring(2,idx1).trim();
			this.errorMsg = "";
			return dsname.toUpperCase();
		} else{
			this.errorMsg = "Incorrect Joiner/DataStore reference syntax, not start with @@ '"+text + "'";
			return null;
		}
	}
	
	public String getColumnRefName(String text) {
		if ( text.startsWith("@@") ) {
			int idx1 = text.indexOf("(");
			if ( idx1 == -1 ) {
				this.errorMsg = "Incorrect Joiner/DataStore reference syntax, can not find ( in '"+text + "'";
				return null;				
			}
			
			int idx2 = text.indexOf(")", idx1);
			if ( idx2 == -1 ) {
				this.errorMsg = "Incorrect Joiner/DataStore reference syntax, can not find ) in '"+text + "'";
				return null;				
			}

			// One pair of matching single or double quotes around the column name is removed
			// before upper-casing, e.g. @@DS('col') gives COL.
			String refcol = text.substring(idx1+1,idx2).trim();
			// A lone quote has length 1 and is kept, because stripping it would need a start index
			// past its end.
			if ( refcol.length() > 1 && refcol.startsWith("'") && refcol.endsWith("'") ) {
				refcol = refcol.substring(1,refcol.length()-1);
			} else if ( refcol.length() > 1 && refcol.startsWith("\"") && refcol.endsWith("\"") ) {
				refcol = refcol.substring(1,refcol.length()-1);				
			}				
			
			this.errorMsg = "";
			// An empty column, as in "@@DS()", returns an empty string, not null.
			return refcol.toUpperCase();
		} else{
			this.errorMsg = "Incorrect Joiner/DataStore reference syntax, not start with @@ '"+text + "'";
			return null;
		}		
	}
	
}
