/*
 * Evaluates a logical AND over two operands popped from the shared evaluation stack and returns
 * the result as a new TRNodeBoolean. An operand that is itself an operator node is evaluated first
 * with the same stack and record, so it takes its own operands from that stack before the second
 * operand is popped. Function and column operands are then run against the record, and other nodes
 * give their stored value. Each side must come out as a Boolean, a Long or a TRNodeObject holding
 * a Boolean; anything else raises a DMTransformerException.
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
 * The operation node to calculate the &amp;&amp; (Logical AND) operation <br/>
 * 
 *
 */
public class TRNodeOPAnd extends TRNode implements ITRNodeOP {
	
	public TRNodeOPAnd() {
		nodeType = 22;
	}
	
	
	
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
		
		// Both operands must be on the stack before anything is popped; with fewer than two, the
		// error reports the node name, the one-based column and the stack size.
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
		
		// Both sides are always evaluated in full, even when the left one is already false, so any
		// stack entries the right side consumes are still taken.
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
		boolean b = false;
		if( n1 instanceof Boolean ) {
			b = (Boolean)n1;
		}else if( n1 instanceof Long ){
			// A Long counts as true when non-zero, so 0 gives false while 5 or -1 give true.
			b = (Long)n1!=0;
		}else if( n1 instanceof TRNodeObject ){
			Object nobj = ((TRNodeObject) n1).getValue();
			if( nobj instanceof Boolean ){
				b = (Boolean)nobj;
			}else {
				String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "unspport left operand data type");
				throw new DMTransformerException(msg);
			}
		}else {
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "unspport left operand data type");
			throw new DMTransformerException(msg);
		}
		
		// The right operand is combined with the left result, so a true left side and a right Long
		// 0 give false.
		if( n2 instanceof Boolean ) {
			b = b && (Boolean) n2;
		}else if( n2 instanceof Long ){
			b = b && (((Long)n2)!=0);
		}else if( n2 instanceof TRNodeObject ){
			Object nobj = ((TRNodeObject) n2).getValue();
			if( nobj instanceof Boolean ){
				Boolean n2o = (Boolean)nobj;
				b = b && n2o;
			}else {
				String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "unspport right operand data type");
				throw new DMTransformerException(msg);
			}
		}else {
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "unspport right operand data type");
			throw new DMTransformerException(msg);
		}
		
		return new TRNodeBoolean(b);

	}
}
