package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Assign a value to a variable  <br/>
 * 
 *
 */
public class TRNodeOPAssignEqual extends TRNode implements ITRNodeOP {

	
	
	public TRNodeOPAssignEqual() {
		// Assignment nodes carry type code 24.
		nodeType = 24;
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
		// The left operand is taken unevaluated from the top of the stack. It must be a variable
		// node because its value is overwritten.
		if( !(node1 instanceof TRNodeVariable) ){
			
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName,  column+1, "the left operand must be a varaible");
			throw new DMTransformerException(msg);
		}
		TRNode node2 = (TRNode) stack.pop();
		// The right operand is evaluated fully, so assigning an expression stores its result
		// rather than the expression.
		if( node2 instanceof ITRNodeOP ){
			node2 = node2.oper(stack,record);
		}
		
		Object n2 = null;
		
		if( node2.nodeType == TYPE_FUNCTION ) {
			n2 = node2.oper(stack,record) ;
		}else if( node2.nodeType == TYPE_COLUMN ) {
			n2 = node2.oper(stack,record) ;
		}else {
			n2 = node2.getValue();
		}
		
		((TRNodeVariable) node1).setValue(n2);
		// A node parsed in another expression is not the one registered under the name, so the
		// registered variable is updated too.
		((TRNodeVariable) node1).reflect();
		// The assigned value is also returned as an object node, so the assignment can be used
		// inside a larger expression.
		return new TRNodeObject(n2);
		
	}
}
