/*
 * Divides the first operand popped from the evaluation stack by the second and returns a new
 * number node. Operator operands are evaluated first with the same stack, and each side's node
 * type is checked against the allowed set. Function and column nodes are then run against the
 * record, and a variable is replaced by its value node. Each value is read as a Number, with text
 * parsed as a long and, failing that, as a double. A Double on either side gives floating-point
 * division; otherwise the division is done on longs.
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
 * The operation node to calculate the '/' operation <br/>
 * 
 *
 */
public class TRNodeOPDivide extends TRNode  implements ITRNodeOP {
	
	public TRNodeOPDivide() {
		nodeType = 14;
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
		// Only number, function, column, string and variable nodes are accepted; any other type,
		// such as a boolean, fails here before any value is read.
		if(  node1.nodeType != TYPE_NUMBER_LONG && node1.nodeType != TYPE_NUMBER_DOUBLE
				 && node1.nodeType != TYPE_FUNCTION && node1.nodeType != TYPE_COLUMN
				 && node1.nodeType != TYPE_STRING && node1.nodeType != TYPE_VARIABLE ){
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "unspport left operand data type");
			throw new DMTransformerException(msg);
		}
		if(  node2.nodeType != TYPE_NUMBER_LONG && node2.nodeType != TYPE_NUMBER_DOUBLE
				 && node2.nodeType != TYPE_FUNCTION && node2.nodeType != TYPE_COLUMN
				 && node2.nodeType != TYPE_STRING && node2.nodeType != TYPE_VARIABLE ){
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "unspport right operand data type");
			throw new DMTransformerException(msg);
			
		}
					
		if( node1.nodeType == TYPE_FUNCTION ) {
			node1 = node1.oper(stack,record) ;
		}else if( node1.nodeType == TYPE_COLUMN ) {
			node1 = node1.oper(stack,record) ;
		}else if( node1.nodeType == TYPE_VARIABLE ) {
			node1 = ((TRNodeVariable)node1).getValue();
		}
		
		if( node2.nodeType == TYPE_FUNCTION ) {
			node2 = node2.oper(stack,record) ;
		}else if( node2.nodeType == TYPE_COLUMN ) {
			node2 = node2.oper(stack,record) ;
		}else if( node2.nodeType == TYPE_VARIABLE ) {
			node2 = ((TRNodeVariable)node2).getValue();
		}
		
		Number n1 = null;
		Number n2 = null;
		// When the value is not a Number the cast fails, and only a TRNodeObject holding text gets
		// a second chance: "12" parses to the long 12, while "1.5" fails as a long and becomes the
		// double 1.5.
		try {
			n1 = (Number)node1.getValue();
		}catch(ClassCastException e) {
			if( !(node1 instanceof TRNodeObject) ) {
				throw new DMTransformerException(e);
			}
			if( node1.isString() ) {
				try {
					n1 = node1.parseToLong();					
				}catch(NumberFormatException e1) {
					n1 = node1.parseToDouble();
				}
			}
		}
		try {
			n2 = (Number)node2.getValue();
		}catch(ClassCastException e) {
			if( !(node2 instanceof TRNodeObject) ) {
				throw new DMTransformerException(e);
			}
			if( node2.isString() ) {
				try {
					n2 = node2.parseToLong();					
				}catch(NumberFormatException e1) {
					n2 = node2.parseToDouble();
				}
			}
		}
		
		// A value that is neither a Number nor text leaves n1 or n2 null, and the division stops
		// here.
		if( n1 == null || n2 == null ) {
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "operand is not a number");
			throw new DMTransformerException(msg);
		}
		// The double branch has no zero test; by Java floating-point rules 1.0 / 0 gives Infinity
		// and 0.0 / 0 gives NaN, while 7 / 2.0 gives 3.5.
		if( n1 instanceof Double || n2 instanceof Double ){
			Double result = new Double(n1.doubleValue() / n2.doubleValue());
			return new TRNodeNumberDouble(result);
		}
		// The zero test reads longValue(), so a zero divisor of any whole-number type is caught
		// before the long division.
		if( n2.longValue() == 0 ) {
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "division by zero");
			throw new DMTransformerException(msg);
		}
		// Long division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
		Long n = new Long(n1.longValue() / n2.longValue());
		
		return new TRNodeNumberLong(n);
		
	}
}
