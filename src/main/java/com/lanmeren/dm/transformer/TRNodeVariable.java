/*
 * Represents a named rule variable whose live value is the entry stored under its name in the
 * shared mapVariable map. newVariable and init only record the name, column and maps; setValue
 * registers the node in the map when the name is absent and wraps raw Long, Double or other values
 * into nodes. oper reads the map entry, refuses an entry bound to another column unless that
 * column is -1, and applies a ++ or -- found on top of the stack, returning a snapshot with the
 * old value. reflect copies this node's own value onto the registered entry.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeVariable extends TRNodeObject implements ITRNodeOP {

	private String variableName = "";
	/**
	 * Kept only so that deepcopynode can pass it on to the copy.
	 */
	Map<String, Map<String,String>> lookupPool = null;
	
	public TRNodeVariable () {
		nodeType = 8;
	}
	public TRNodeVariable (boolean bKeepNull) {
		nodeType = 8;
		this.bKeepNull = bKeepNull;
	}

	public static TRNodeVariable newVariable(String name, int col, Map<String, TRNodeObject> mapVariable) throws Exception {
		String argText = name.trim();
		int start = 0,end = argText.length();
		if(argText.length() > 2) {
			if(argText.charAt(0) == '\'') {
				start = 1;
			}
			if(argText.charAt(argText.length() - 1) == '\'') {
				end = argText.length() - 1;
			}
		}
		argText = argText.substring(start, end);
		if(!argText.startsWith("@")) {
			argText = '@' + argText;
		}
		
		TRNodeVariable var = new TRNodeVariable();
		var.init(col, argText, null, null, mapVariable);
		return var;		
	}
	/**
	 * Builds a node with the same name, column and maps. Long and Double values are rewrapped as
	 * fresh number nodes; node values are shared by reference; anything else becomes a
	 * TRNodeString of its text. setValue registers only when the name is absent, so the copy never
	 * replaces an existing map entry. A DMTransformerException is printed and the copy is still
	 * returned.
	 */
	public TRNodeVariable deepcopynode(){
		TRNodeVariable var = new TRNodeVariable();
		try {
			var.init(this.column, this.variableName, null, this.lookupPool, this.mapVariable);
			Object newvalueobj = null;
			if( this.value instanceof Long){
				newvalueobj = new TRNodeNumberLong( (Long)this.value);
			} else if( this.value instanceof Double){
				newvalueobj = new TRNodeNumberDouble( (Double)this.value);
			} else if( this.value instanceof TRNodeNumberLong){
				newvalueobj = this.value;
			} else if( this.value instanceof TRNodeNumberDouble){
				newvalueobj = this.value;
			} else if( this.value instanceof TRNodeString){
				newvalueobj = this.value;
			} else if( this.value instanceof TRNodeObject){
				newvalueobj = this.value;
			} else {
				newvalueobj = new TRNodeString(this.value.toString()) ;
			}
			var.setValue(newvalueobj);
		} catch (DMTransformerException e) {
			e.printStackTrace();
		}
		return var;
	}
	@Override
	public void init(String exprStr) {
		
	}

	@Override
	public void init(int column, String exprStr, List<DMMetaColumn> inputColumns, Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		
		this.column = column;
		this.mapVariable = mapVariable;
		this.lookupPool = lookupPool;
		
		this.variableName = exprStr;
	}

	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord datarow) throws DMTransformerException {
		
		// check variable exist
		if(mapVariable.containsKey(variableName) == false) {
			throw new DMTransformerException("Varible " + variableName + " does no exist!");
		}
		
		// Column -1 marks a global variable readable from any column's rule; otherwise the entry
		// must belong to this node's column. The message reports the column one-based.
		int opercolumn = mapVariable.get(variableName).column;
		if(opercolumn != this.column && opercolumn != -1 ) { //global column is shared by every rule, so the shared element should never be checked.
			String msg = Messages.getString("Error.Transform.ExpressionRuntime",variableName,this.column+1,"cannot get value from different column rule's variable!");
			throw new DMTransformerException(msg);
		}
		
		// Map entries are read as TRNodeVariable; any other TRNodeObject under the name would
		// raise ClassCastException here.
		TRNodeVariable val = (TRNodeVariable)mapVariable.get(variableName);
		
		// With something on the stack, a postfix operator may follow: the top is only peeked, and
		// popped only when it is ++ or --.
		if(stack.isEmpty() != true) {
			
			// backup current value
			TRNodeVariable currentVal = new TRNodeVariable();
			currentVal.mapVariable = this.mapVariable;
			currentVal.variableName = this.variableName;
			currentVal.setValue(val.getValue());
			
			TRNode next = (TRNode)stack.peek();
			if(next instanceof TRNodeOPPlusPlus) {
				stack.pop();
				TRNode afterVal = this.plusByOne(val.getValue());
				val.setValue(afterVal);
			}
			else if(next instanceof TRNodeOPMinusMinus) {
				stack.pop();
				TRNode afterVal = this.minusByOne(val.getValue());
				val.setValue(afterVal);
			}	
			
			// return the value from before any increment or decrement
			return currentVal;	
		} else {
			// With an empty stack the map entry itself is returned, so later changes to it are
			// visible to the caller.
			return val;
		}
	}
	
	/**
	 * Casts the value to Number. A value that is not a Number but is string-like is parsed as Long
	 * first, then as Double. A Double stays Double; anything else is added as long, which wraps on
	 * overflow. Examples: "2.5" gives 3.5, "7" gives Long 8.
	 */
	private TRNode plusByOne(TRNode var) throws DMTransformerException {
		Number n1 = null;
		Number n2 = 1L;
		try{
			if(var instanceof TRNodeNumberDouble) {
				n1 = (Number)var.getValue();
			}
			else if(var instanceof TRNodeNumberLong) {
				n1 = (Number)var.getValue();
			}
			else {
				n1 = (Number)var.getValue();
			}
		}catch(ClassCastException e) {
			// Values that are neither TRNodeObject nor TRNodeString are rethrown wrapped in
			// DMTransformerException.
			if (var instanceof TRNodeObject || var instanceof TRNodeString) {
				if (var.isString() || var instanceof TRNodeString) {
					try {
						n1 = var.parseToLong();
					} catch (NumberFormatException nfe) {
						n1 = var.parseToDouble();
					}
				} 
			} else {
				throw new DMTransformerException(e);
			}
		}
		
		if(n1 instanceof Double) {
			Double n = n1.doubleValue() + n2.doubleValue();
			return new TRNodeNumberDouble(n);
		}
		else {
			Long n = n1.longValue() + n2.longValue();
			return new TRNodeNumberLong(n);
		}
		
	}
	
	/**
	 * Follows the same steps as plusByOne but subtracts one: "7" gives Long 6, and a Double 1.0
	 * gives 0.0.
	 */
	private TRNode minusByOne(TRNode var) throws DMTransformerException {
		Number n1 = null;
		Number n2 = 1L;
		try{
			if(var instanceof TRNodeNumberDouble) {
				n1 = (Number)var.getValue();
			}
			else if(var instanceof TRNodeNumberLong) {
				n1 = (Number)var.getValue();
			}
			else {
				n1 = (Number)var.getValue();
			}
		}catch(ClassCastException e) {
			if (var instanceof TRNodeObject || var instanceof TRNodeString) {
				if (var.isString() || var instanceof TRNodeString) {
					try {
						n1 = var.parseToLong();
					} catch (NumberFormatException nfe) {
						n1 = var.parseToDouble();
					}
				} 
			} else {
				throw new DMTransformerException(e);
			}
		}
		
		if(n1 instanceof Double) {
			Double n = n1.doubleValue() - n2.doubleValue();
			return new TRNodeNumberDouble(n);
		}
		else {
			Long n = n1.longValue() - n2.longValue();
			return new TRNodeNumberLong(n);
		}
		
	}

	/**
	 * If the name has no entry, this node becomes the entry. An existing entry is left in place,
	 * so setting a value on an unregistered copy changes only the copy until reflect pushes it.
	 * Long and Double are wrapped, node values are stored as they are, and anything else is stored
	 * as its toString text.
	 */
	public void setValue(Object v) {
		
		// set to mapVariable
		if(mapVariable.containsKey(variableName) == false) {
			mapVariable.put(variableName, this);
		}
		// wrap raw values into nodes
		if(v instanceof Long) {
			this.value = new TRNodeNumberLong((Long) v);
		}
		else if(v instanceof Double) {
			this.value = new TRNodeNumberDouble((Double) v);
		}
		else if(v instanceof TRNodeNumberLong) {
			this.value = v;
		}
		else if(v instanceof TRNodeNumberDouble) {
			this.value = v;
		}		
		else if(v instanceof TRNodeString) {
			this.value = v;
		}
		else if(v instanceof TRNodeObject) {
			this.value = v;
		}
		else {
			this.value = new TRNodeString(v.toString());
		}
	}
	
	/**
	 * The entry must already exist. It pushes this node's value onto the registered entry, so
	 * changes made on a copy reach the shared variable.
	 */
	public void reflect() throws DMTransformerException {
		if(mapVariable.containsKey(variableName) == false) {
			throw new DMTransformerException("Varible " + variableName + " does no exist!");
		}
		TRNodeVariable valueObject = (TRNodeVariable)mapVariable.get(variableName);
		
		valueObject.setValue(this.value);
	}

	/**
	 * Returns this node's own value, which can differ from the map entry's. Only the name's
	 * existence is checked; as an override of getValue it reports a missing name unchecked.
	 */
	@Override
	public TRNode getValue() {
		
		// check variable exist
		if(mapVariable.containsKey(variableName) == false) {
			throw new IllegalStateException("Varible " + variableName + " does no exist!");
		}
		
		return (TRNode) this.value;
	}
	
	public String getName() {
		return variableName;
	}
	
	public String toString() {
        return this.value.toString();
    }
}
