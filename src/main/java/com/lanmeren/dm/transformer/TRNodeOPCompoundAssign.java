package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Compound assignment such as "+=": the variable on the left gets its value combined with the
 * right operand by the operator node of the subclass, and the result is also returned.
 */
public abstract class TRNodeOPCompoundAssign extends TRNode implements ITRNodeOP {

	/**
	 * The binary operator node that combines the variable's value with the right operand.
	 */
	protected abstract TRNode operator();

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
	public TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException {
		
		if ( stack.size() < 2 ) {
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column+1, stack.size());
			throw new DMTransformerException(msg);
		}
		
		// The left operand is taken unevaluated: it must be a variable because it is written.
		TRNode node1 = (TRNode) stack.pop();
		if( !(node1 instanceof TRNodeVariable) ){
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "the left operand must be a varaible");
			throw new DMTransformerException(msg);
		}
		// The right operand is evaluated with the shared stack, which holds its own operands.
		TRNode node2 = (TRNode) stack.pop();
		if( node2 instanceof ITRNodeOP ){
			node2 = node2.oper(stack, record);
		}
		
		Deque<Object> operands = new ArrayDeque<Object>();
		operands.push(node2);
		operands.push(node1);
		TRNode result = operator().oper(operands, record);
		
		// written to this node and to the variable registered under the name
		TRNodeVariable variable = (TRNodeVariable) node1;
		variable.setValue(result);
		variable.reflect();
		return result;
	}
}
