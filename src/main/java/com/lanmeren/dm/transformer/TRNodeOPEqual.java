/*
 * Tests two operands from the evaluation stack for equality and returns a new TRNodeBoolean.
 * Operator operands are evaluated first with the same stack, and function and column operands are
 * run against the record. Any TRNode that comes back is unwrapped to its raw value. Matching types
 * compare directly; every other pair falls back to comparing text forms.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * The operation node to calculate the '=' operation <br/>
 * 
 *
 */
public class TRNodeOPEqual extends TRNode implements ITRNodeOP {
	

	
	public TRNodeOPEqual() {
		nodeType = 16;
	}
	

	
	/**
	 * {@inheritDoc}
	 */
	public void init(String expression) {
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void init(int column, String expression, List<DMMetaColumn> columnMetaInput, Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public TRNode oper(Deque<Object> stack, IDMRecord record ) throws DMTransformerException {
		
		if ( stack.size() < 2 ) {
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column+1, stack.size());
			throw new DMTransformerException(msg);
		}
		
		//Get two operands from stack
		TRNode node1 = (TRNode) stack.pop();
		if( node1 instanceof ITRNodeOP ){
			node1 = node1.oper(stack,record);
		}
		TRNode node2 = (TRNode) stack.pop();
		if( node2 instanceof ITRNodeOP ){
			node2 = node2.oper(stack,record);
		}
			
		Object n1 = null;
		Object n2 = null;
		
		if( node1.nodeType == TYPE_FUNCTION ) {
			n1 = node1.oper(stack,record) ;
		}else if( node1.nodeType == TYPE_COLUMN ) {
			n1 = node1.oper(stack,record) ;
		}else {
			n1 = node1.getValue();
		}
		
		if( node2.nodeType == TYPE_FUNCTION ) {
			n2 = node2.oper(stack,record) ;
		}else if( node2.nodeType == TYPE_COLUMN ) {
			n2 = node2.oper(stack,record) ;
		}else {
			n2 = node2.getValue();
		}
		
		
		// Unwrapping lets a column or function result compare like a plain value.
		if( n1 instanceof TRNode ){
			n1 = ((TRNode) n1).getValue();
		}
		if( n2 instanceof TRNode ){
			n2 = ((TRNode) n2).getValue();
		}
		// Two Doubles compare with primitive ==, so NaN never equals NaN while 0.0 equals -0.0.
		if( n1 instanceof Double && n2 instanceof Double ){
			boolean b = ((Double) n1).doubleValue() == ((Double) n2).doubleValue();
			return new TRNodeBoolean(b);
		}
		if( n1 instanceof Long && n2 instanceof Long ){
			boolean b = ((Long) n1).longValue() == ((Long) n2).longValue();
			return new TRNodeBoolean(b);
		}
		if( n1 instanceof String && n2 instanceof String ){
			boolean b = (( (String) n1).equals((String) n2));
			return new TRNodeBoolean(b);
		}
		if( n1 instanceof Boolean && n2 instanceof Boolean ){
			boolean b = ((Boolean) n1).booleanValue() == ((Boolean) n2).booleanValue();
			return new TRNodeBoolean(b);
		}
		// Mixed types compare their toString forms. Long 5 and String "5" are equal, but Long 5
		// and Double 5.0 are not, since "5" differs from "5.0". Two nulls are equal, and a single
		// null is not.
		boolean b = ( n1 != null && n2 != null ) ? n1.toString().equals(n2.toString()) : n1 == n2;
		return new TRNodeBoolean(b);

	}
}
