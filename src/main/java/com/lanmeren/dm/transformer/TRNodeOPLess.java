package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * The operation node to calculate &lt; operation <br/>
 * 
 *
 */
public class TRNodeOPLess extends TRNode implements ITRNodeOP {
	
	public TRNodeOPLess() {
		// Less-than nodes carry type code 19.
		nodeType = 19;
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
			// A type 6 value that is text is parsed as a Long, then as a Double, so "9" < "10" is
			// true. Text that parses as neither stays a string object.
			n1 = node1.oper(stack,record) ;
			if(((TRNodeObject)n1).isString()) {
				String text = (String)((TRNodeObject)n1).getValue();
				try {
					long nlong = Long.parseLong(text);
					n1 = new Long(nlong);
				}catch(NumberFormatException e1) {
					try {
						double ndouble = Double.parseDouble(text);
						n1 = new Double(ndouble);
					}catch(NumberFormatException e) {
					}
				}
			}
		}else {
			n1 = node1.getValue();
		}
		
		if( node2.nodeType == TYPE_FUNCTION ) {
			n2 = node2.oper(stack,record) ;
		}else if( node2.nodeType == TYPE_COLUMN ) {
			n2 = node2.oper(stack,record) ;
			if(((TRNodeObject)n2).isString()) {
				String text = (String)((TRNodeObject)n2).getValue();
				try {
					long nlong = Long.parseLong(text);
					n2 = new Long(nlong);
				}catch(NumberFormatException e1) {
					try {
						double ndouble = Double.parseDouble(text);
						n2 = new Double(ndouble);
					}catch(NumberFormatException e) {
					}
				}
			}
		}else {
			n2 = node2.getValue();
		}
		
		
		// Value nodes, such as a variable's value, are unwrapped to their raw value before the type
		// checks.
		if( n1 instanceof TRNode ){
			n1 = ((TRNode) n1).getValue();
		}
		if( n2 instanceof TRNode ){
			n2 = ((TRNode) n2).getValue();
		}
		// Two Longs or two Doubles compare as they are, a Long and a Double as numbers.
		if( n1 instanceof Double && n2 instanceof Double ){
			boolean b = (Double)n1 < (Double) n2;
			return new TRNodeBoolean(b);
		}
		if( n1 instanceof Long && n2 instanceof Long ){
			boolean b = (Long)n1 < (Long) n2;
			return new TRNodeBoolean(b);
		}
		if( n1 instanceof String && n2 instanceof String ){
			boolean b = (( (String) n1).compareTo((String) n2) < 0);
			return new TRNodeBoolean(b);
		}
		// A long against a double compares as numbers.
		if( n1 instanceof Number && n2 instanceof Number ){
			boolean b = ((Number) n1).doubleValue() < ((Number) n2).doubleValue();
			return new TRNodeBoolean(b);
		}
		// Other mixed types compare their text forms lexicographically; a null operand gives false.
		boolean b = n1 != null && n2 != null && (( n1.toString()).compareTo(n2.toString()) < 0);
		return new TRNodeBoolean(b);

	}
}
