/*
 * Compiles one rule expression from its tokens and evaluates it against records. init either hands
 * a braced token list to a TRExpressionBlockCode, or classifies each token through TRNode and
 * builds one node per token in stackCopy. doExpress evaluates a copy of that deque, so one
 * compiled expression serves every record. The flag queries pass on the block's break, continue,
 * goto and return state, and the phase, aggregation and cleanup methods reach the function nodes.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TRExpression{

	/**
	 * Kind of expression: REGULAR for a plain expression, BLOCK for { ... }, the others for the
	 * statement that the TRExpressionStat* subclass holds.
	 */
	public enum ExpressionType { REGULAR, BLOCK, LABEL, VARIABLE, RETURN, FOR, VAR, WHILE, GOTO, IF }

	/**
	 * Compiled nodes; the node for the deque's first token ends up at the front, where evaluation
	 * starts.
	 */
	protected Deque<Object> stackCopy = new ArrayDeque<>();
	/**
	 * Passed to column nodes; taken from the TransformRuleKeepNull context value, and false when
	 * that value is absent.
	 */
	protected boolean bKeepNull = false;
	protected boolean bIsBlock = false;
	/**
	 * Set with setDeepValue before init so that a block expression passes it on to its
	 * TRExpressionBlockCode.
	 */
	protected int deepLevel;
	protected TRExpressionBlockCode blockCode = null;

	protected int column = -1;
	
	protected List<String> arguments = null;
	protected List<DMMetaColumn> 		columnMetaInput = null;
	protected Map<String,TRNodeObject> 	mapVariable=null;
	protected Map<String, Map<String, String>> lookupPool = null;
	/**
	 * Static, so label entries are shared by every expression instance.
	 */
	protected static Map<String,TRExpression> mapOfLabel = new HashMap<>();
	protected ExpressionType type = ExpressionType.REGULAR;

	public static Map<String,String> licenses = new HashMap<String,String>();
	/**
	 * Chooses between TRNode.getNodeTypeNew and getNodeType in init, so it must be set before init
	 * is called.
	 */
	public boolean bNewSyntax = false;
	
	public TRExpression() {
		Object obj = DMContext.get("TransformRuleKeepNull");
		bKeepNull = null == obj ? false : (Boolean)obj;
	}
	
	public void setNewSyntax(boolean b) {
		bNewSyntax = b;
	}

	public boolean isNewSyntax() {
		return bNewSyntax;
	}
	
	public TRExpression(boolean b) {
		bKeepNull = b;
	}
	
	public ExpressionType getType() {
		return type;
	}

	public void setType(ExpressionType type) {
		this.type = type;
	}
	
	public int getDeepLevel(){
		return deepLevel;
	}

	public void setDeepValue( int level ){
		deepLevel = level;
	}

	/**
	 * Copies the tokens for toString before any rewrite, then changes the caller's list in place.
	 * A list that opens with { and closes with } becomes a block. The exceptions are { x } and { x
	 * ; } where x is a column or function: these are rewritten to parentheses and parsed as a
	 * regular expression. { } and longer braced lists are always blocks.
	 */
	public void init(int column,List<String> args, List<DMMetaColumn> columnMetaInput,Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		arguments = new ArrayList<>(args);
		this.mapVariable =mapVariable;
		this.column = column;
		
		if ( args.size() >=2 ){
			String first = args.get( 0 );
			String last  = args.get( args.size() - 1 );
			if (first.equals("{") && last.equals("}")) {
				if (args.size() == 3) {
					int nodetype = TRNode.getNodeTypeNew(args.get(1), columnMetaInput);
					// 6 = column, 1 = function
					if (nodetype == 6 || nodetype == 1) {
						args.set(0, "(");
						args.set(args.size() - 1, ")");
					} else {
						bIsBlock = true;
						setType(ExpressionType.BLOCK);
						blockCode = new TRExpressionBlockCode();
						blockCode.deepLevel = deepLevel;
						blockCode.init(column, args, columnMetaInput,null, mapVariable);
						return;
					}
				} else if (args.size() == 4) {

					int nodetype = TRNode.getNodeTypeNew(args.get(1), columnMetaInput);

					// in case of {xxx;}.substring(i,j)
					if (nodetype == 6 || nodetype == 1) {
						args.set(0, "(");
						args.set(args.size() - 1, ")");
						// Removes the first ;, leaving three tokens, so { col ; } becomes ( col ).
						args.remove(";");
					} else {
						bIsBlock = true;
						setType(ExpressionType.BLOCK);
						blockCode = new TRExpressionBlockCode();
						blockCode.deepLevel = deepLevel;
						blockCode.init(column, args, columnMetaInput,null, mapVariable);
						return;
					}
				} else {
					bIsBlock = true;
					setType(ExpressionType.BLOCK);
					blockCode = new TRExpressionBlockCode();
					blockCode.deepLevel = deepLevel;
					blockCode.init(column, args, columnMetaInput,null, mapVariable);
					return;
				}

			}
		}

		setType(ExpressionType.REGULAR);

		Deque<String> stack = null;
		try {
			// A parsing failure is reported with all the tokens joined by spaces.
			stack = DMRule.listToDeque(args);
		} catch (Exception e) {
			StringBuilder msg = new StringBuilder("syntax error at : ");
			for(String arg : args) {
				msg.append(arg+" ");
			}
			throw new DMTransformerException(msg.toString(),e);
		}
		while(!stack.isEmpty()) {
			// Tokens are taken from the tail, and each new node is pushed to the front of
			// stackCopy.
			String s = stack.removeLast();
			int type = 0;
			if (bNewSyntax) {
				type = TRNode.getNodeTypeNew(s, columnMetaInput);
			} else {
				type = TRNode.getNodeType(s, columnMetaInput);
			}
			TRNode node = null;
			try {
				switch( type ) {
					case 1:
							node = new TRNodeFunction();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 2:
							node = new TRNodeString();
							node.init(s);
						break;
					case 3:
							node = new TRNodeNumberLong();
							node.init(s);
						break;
					case 4:
							node = new TRNodeNumberDouble();
							node.init(s);
							break;
					case 5:
							node = new TRNodeBoolean();
							node.init(s);
						break;
					case 6:
							node = new TRNodeColumn(bKeepNull);
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 8:
							node = new TRNodeVariable();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 11:
							node = new TRNodeOPAdd();
						break;
					case 12:
							node = new TRNodeOPMinus();
						break;
					case 13:
							node = new TRNodeOPMultiple();
						break;
					case 14:
							node = new TRNodeOPDivide();
						break;
					case 15:
							node = new TRNodeOPMod();
						break;
					case 16:
							node = new TRNodeOPEqual();
						break;
					case 17:
							node = new TRNodeOPNotEqual();
						break;
					case 18:
							node = new TRNodeOPGreater();
						break;
					case 19:
							node = new TRNodeOPLess();
						break;
					case 20:
							node = new TRNodeOPGreaterEqual();
						break;
					case 21:
							node = new TRNodeOPLessEqual();
						break;
					case 22:
							node = new TRNodeOPAnd();
						break;
					case 23:
							node = new TRNodeOPOr();
						break;
					case 24:
							node = new TRNodeOPAssignEqual();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 64:
							node = new TRNodeOPPlusEqual();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 65:
							node = new TRNodeOPMinusEqual();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 66:
							node = new TRNodeOPMultipleEqual();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 67:
							node = new TRNodeOPDivideEqual();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 68:
							node = new TRNodeOPModEqual();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 69:
							node = new TRNodeOPPlusPlus();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 70:
							node = new TRNodeOPMinusMinus();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
							
					case 58:
							node = new TRNodeStatementContinue();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 59:
							node = new TRNodeStatementBreak();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 60:
							node = new TRNodeStatementLabel();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					case 61:
							// the label name follows the goto keyword
							node = new TRNodeStatementGoto();
							// Takes the next token from the head of the deque, so the label
							// produces no node of its own.
							node.init(column,stack.pop(),columnMetaInput,lookupPool, mapVariable);
						break;
					case 99:
							node = new TRNodeStatementReturn();
							node.init(column,s,columnMetaInput,lookupPool, mapVariable);
						break;
					// Like the operators above, the var node is created without init.
					case 63:
							node = new TRNodeStatementVar();
						break;
	
					// Any type code without a case stops compilation, and the offending token
					// appears in the message.
					default:
						String msg = "Unknown node type '" + s +"'";
						throw new DMTransformerException(msg);
				}
			} catch (DMTransformerException e) {
				throw e;
			}
			
				
				if ( null != node )


					stackCopy.push( node );

			

		}
	}
	
	public int parseStatement( List<String> tokenList, int startPos, String statement ) throws DMTransformerException {
		return 0;
	}
	
	/**
	 * Blocks delegate to their block code. Otherwise a fresh copy of stackCopy is used: the front
	 * node is popped and its oper reads its operands from the rest, which leaves the compiled
	 * deque unchanged for the next record.
	 */
	public TRNode doExpress(IDMRecord record) throws DMTransformerException {
		if(bIsBlock)
			return blockCode.doExpress(record);
		else {
			Deque<Object> localStack =new ArrayDeque<>(stackCopy);
			TRNode node = (TRNode) localStack.pop();
			return node.oper(localStack, record);
		}
	}
	

	/**
	 * True only for the listed statement codes, including 50 for block begin, 51 for block end and
	 * 99 for return.
	 */
	protected boolean isStatement(int t) {
		if( t != 50 &&
			t != 51 &&
			t != 63 &&
			t != 52 &&
			t != 54 &&
			t != 56 &&
			t != 57 &&
			t != 58 &&	
			t != 59 &&
			t != 60 &&
			t != 61 &&
			t != 62 &&
			t != 99
			
			) return false;
		return true;
	}
	
	/**
	 * Only a block expression can report break; a regular expression always gives false. The same
	 * holds for goto, continue and return below.
	 */
	public boolean isBreak(){
		if ( getType() == ExpressionType.BLOCK ){
			if ( blockCode.bBreak ){
				return true;
			}else {
				return false;
			}
		}else{
			return false;
		}
	}
	
	public boolean isGoto(){
		if ( getType() == ExpressionType.BLOCK ){
			if ( blockCode.bGoto ){
				return true;
			}else {
				return false;
			}
		}else{
			return false;
		}
	}
	
	public boolean isContinue(){
		if ( getType() == ExpressionType.BLOCK ){
			if ( blockCode.bContinue ){
				return true;
			}else {
				return false;
			}
		}else{
			return false;
		}
	}
	
	public boolean isReturn(){
		if ( getType() == ExpressionType.BLOCK ){
			if ( blockCode.bReturn ){
				return true;
			}else {
				return false;
			}
		}else{
			return false;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(String s : arguments) sb.append(s);
		return sb.toString();
	}
	
	/**
	 * Reaches only function nodes at the top level of stackCopy. For a block expression stackCopy
	 * stays empty, so this method and the two below have no effect, and isAggregation returns
	 * false.
	 */
	public void setSecondPhase( boolean b ) {
		Object[] nodes = stackCopy.toArray();
		for(int i=0; i<nodes.length;i++) {
			Object obj = nodes[i];
			if( obj instanceof TRNodeFunction ) {
				((TRNodeFunction)obj).setSecondPhase(b);
			}
		}
	}
	
	public boolean isAggregation() {
		Object[] nodes = stackCopy.toArray();
		for(int i=0; i<nodes.length;i++) {
			Object obj = nodes[i];
			if( obj instanceof TRNodeFunction ) {
				if( ((TRNodeFunction)obj).isAggregation() ) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void uninitialize() {
		Object[] nodes = stackCopy.toArray();
		for(int i=0; i<nodes.length;i++) {
			Object obj = nodes[i];
			if( obj instanceof TRNodeFunction ) {
				((TRNodeFunction)obj).uninitialize();
			}
		}
	}
	
	/**
	 * True when a ( has a ) somewhere after it: "f(a)" is true and ")(" is false.
	 */
	protected boolean hasParentheses(String s) {
		if( s == null || s.equals("") ) return false;
		int idx1 = s.indexOf('(');
		int idx2 = s.lastIndexOf(')');
		if( idx1 == -1 || idx2 == -1 ) return false;
		if( idx2 < idx1 ) return false;
		return true;
	}
	
	/**
	 * Takes the text between the first ( and the last ), so "f(g(x))" gives "g(x)"; returns an
	 * empty string when there is no such pair.
	 */
	protected String getInsideParentheses(String s) {
		if( s == null || s.equals("") ) return "";
		int idx1 = s.indexOf('(');
		int idx2 = s.lastIndexOf(')');
		if( idx1 == -1 || idx2 == -1 ) return "";
		if( idx2 < idx1 ) return "";
		return s.substring(idx1+1,idx2);
	}
	
	/**
	 * Joins the tokens from start up to and including the first ;, separated by spaces.
	 */
	protected String dumpTokens(List<String> tokens,int start) {
		StringBuilder sb = new StringBuilder();
		for(int n=start;n<tokens.size();n++) {
			if( sb.length() > 0 ) sb.append(" ");
			String t = tokens.get(n);
			sb.append(t);
			if( t.equals(";")) break;
		}
		return sb.toString();
	}
	
	/**
	 * The end index is included.
	 */
	protected String dumpTokens(List<String> tokens,int start,int end) {
		StringBuilder sb = new StringBuilder();
		for(int n=start;n<=end;n++) {
			if( sb.length() > 0 ) sb.append(" ");
			String t = tokens.get(n);
			sb.append(t);
		}
		return sb.toString();
	}
	
	/**
	 * Returns zero before init has stored the arguments.
	 */
	public int getArgumentsSize() {
		if( arguments == null ) return 0;
		return arguments.size();
	}
}
