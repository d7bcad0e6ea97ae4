package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Postfix "++". TRNodeVariable.oper applies it when it finds this node on top of the stack,
 * adding one to the variable and returning the value from before. Reached on its own, the node does the
 * same for the variable under it.
 */
public class TRNodeOPPlusPlus extends TRNode implements ITRNodeOP {

	public TRNodeOPPlusPlus() {
		nodeType = 69;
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
	public TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException {
		
		if ( stack.size() < 1 ) {
			String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", nodeName, column+1, stack.size());
			throw new DMTransformerException(msg);
		}
		TRNode node1 = (TRNode) stack.pop();
		if( !(node1 instanceof TRNodeVariable) ){
			String msg = Messages.getString("Error.Transform.ExpressionRuntime", nodeName, column+1, "the operand must be a varaible");
			throw new DMTransformerException(msg);
		}
		stack.push(this);
		return node1.oper(stack, record);
	}
}
