/*
 * Parses a brace-delimited token list into an ordered list of sub-expressions, then runs them in
 * order against one record. init walks the tokens once. It hands if, for, while, return, variable,
 * label and goto statements to their own expression classes, which report how many tokens they
 * consumed. Other tokens are buffered until ';' turns them into a plain TRExpression. doExpress
 * runs that list, stopping on break, continue or a RETURN-typed statement, and skipping forward to
 * a label after a goto. init must run before doExpress, because it creates listOfBlockCode.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * An BlockCode expression.
 * A block code can have  multiple inner blocks.<br>
 * Code like <br>
 * { <br>
 * ...codeExpression<br>
 * }<br>
 *
 */
public class TRExpressionBlockCode extends TRExpression {
	
	/**
	 * Sub-expressions in source order, filled by init and walked by doExpress; entries built from
	 * a nested '{...}' statement are TRExpressionBlockCode objects flagged isInnerBlock, which
	 * doExpress re-parses on each run.
	 */
	protected List<TRExpression> listOfBlockCode = null;
	/**
	 * Set on nested-block entries created by an enclosing init; their own init is not called, and
	 * doExpress uses only their arguments.
	 */
	public boolean isInnerBlock = false;
	/**
	 * Reset at the start of each doExpress; bBreak and bContinue are set when a statement yields a
	 * break or continue node, so the caller can see why the block stopped.
	 */
	public boolean bReturn = false;
	public boolean bBreak = false;
	public boolean bContinue = false;
	/**
	 * While bGoto is true, doExpress skips statements until a label whose name equals tolabel,
	 * ignoring case; tolabel holds ':' plus the goto's label name.
	 */
	public boolean bGoto = false;
	public String tolabel = "";
	//last return
	protected TRNode preNode = null;

	/**
	 * Gates nested-block statements in init: while false, such a statement raises the 'unsupport
	 * Block' error.
	 */
	private boolean bEnableBlockCode = false;

	public TRExpressionBlockCode() {
		this.setNewSyntax(true);
	}
	

	/**
	 * Stores the context, then scans args once with index n. Each statement parser returns the
	 * offset of its last consumed token, and n += offset plus the loop's n++ lands on the token
	 * after it. Any exception inside the dispatch is rethrown as a DMTransformerException.
	 */
	@Override
	public void init(int column, List<String> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		this.column = column;
		this.lookupPool = lookupPool;
		this.arguments = new ArrayList<String>(args); 
		this.columnMetaInput = columnMetaInput;
		this.mapVariable = mapVariable;
		listOfBlockCode = new ArrayList<TRExpression>();
		TRExpressionBlockCode expreinnerBlock =null;
		// Starts at -1 so that only the first '{' raises it, to 0; each '}' lowers it again.
		int blockDeep = -1;
		List<String> tokenBuffer = new ArrayList<String>();
		StringBuilder msg = null;

		for( int n = 0; n < args.size(); n++ )
		{
			String token = args.get(n);

			// Type code 0 means the token is not recognised; it is rejected before any dispatch.
			int nodeType = TRNode.getNodeTypeNew(token, columnMetaInput);
			if( nodeType == 0 ) //unknown
			{
				msg = new StringBuilder();
				msg.append("Unknown node type: " + token );
				throw new DMTransformerException(msg.toString());
			}

			//skip this block
			if( nodeType == 50 && blockDeep < 0) // {
			{
				// Only the opening '{' of this block is consumed here; a later '{' at depth 0
				// falls through to the statement checks below.
				blockDeep++;
			}
			else if( nodeType == 51 ) // }
			{
				blockDeep--;
			}
			else
			{
				try{
					//inner block
					if( nodeType == 52) //if 
					{
						TRExpressionStatIf expr = new TRExpressionStatIf();
						expr.init(column, args, columnMetaInput, lookupPool, mapVariable);
						// parseStatement reads from position n in the full args list and returns
						// how far past n its statement ends.
						int offset = expr.parseStatement(args, n, token);
						listOfBlockCode.add(expr);
						n += offset;
					}

					else if( nodeType == 56) //for
					{
						TRExpressionStatFor expr = new TRExpressionStatFor();
						expr.init(column, args, columnMetaInput, lookupPool, mapVariable);
						listOfBlockCode.add(expr);
						int offset = expr.parseStatement(args, n, token);
						n += offset;				
					}
					else if( nodeType == 57) //while
					{
						TRExpressionStatWhile expr = new TRExpressionStatWhile();
						expr.init(column, args, columnMetaInput, lookupPool, mapVariable);
						listOfBlockCode.add(expr);
						int offset = expr.parseStatement(args, n, token);
						n += offset;				
					}
					else if( nodeType == 99) //return
					{
						TRExpressionStatReturn expr = new TRExpressionStatReturn();
						expr.init(column, args, columnMetaInput, lookupPool, mapVariable);
						listOfBlockCode.add(expr);
						int offset = expr.parseStatement(args, n, token);
						n += offset;				
					}
					else if (blockDeep > 0 || HasInnerBlock(args.subList(n,args.size()-1)))
					{
						// Reached for any statement with a '{' before its first ';', a check made
						// before the variable, label and goto cases; the sublist leaves out the
						// last token of args. With bEnableBlockCode false this throws, and the
						// catch below keeps this message because msg is already set.
						if (!bEnableBlockCode) {
							msg = new StringBuilder("unsupport Block comment ");
							for (String arg:args.subList(1, n + 1)){
								msg.append(arg + " ");
							}
							msg.append(", please recheck right next [ " + args.get(n) + " ]  expression");
							throw new DMTransformerException(msg.toString());
						}
						//parse Cover inner block
						int offset = FindMatchingBlockend(args.subList(n,args.size()-1));
						offset++;
						String next = args.get(n+offset);
						//get entire statement
						if (next.equals(";"))
							offset--;
						while (TRNode.isoperate(TRNode.getNodeTypeNew(next, columnMetaInput))){
							if (args.get(n+offset+1).equals("{")) {
								offset =FindMatchingBlockend(args.subList(n + offset, args.size() - 1)) + offset + 1;
							}
							next = args.get(n+offset);
						}
						offset +=args.subList(n + offset, args.size()).indexOf(";");
						// The nested entry carries only its token span, from n through the closing
						// ';'; doExpress evaluates it later.
						expreinnerBlock = new TRExpressionBlockCode();
						expreinnerBlock.arguments = args.subList(n,n+offset+1);
						expreinnerBlock.isInnerBlock = true;
						listOfBlockCode.add(expreinnerBlock);
						n += offset;
					}
					else if( nodeType == 63) //variable definition
					{
						TRExpressionStatVar expr = new TRExpressionStatVar();
						expr.init(column, args, columnMetaInput, lookupPool, mapVariable);
						int offset = expr.parseStatement(args, n, token);
						listOfBlockCode.add(expr);
						n += offset;
					}
					else if( nodeType == 60)	//label
					{
						TRExpressionStatLabel expr = new TRExpressionStatLabel();
						// Label, goto and variable expressions are initialised with the pending
						// tokenBuffer, not args; their parseStatement still reads from args.
						expr.init(column, tokenBuffer, columnMetaInput, lookupPool, mapVariable);
						listOfBlockCode.add(expr);
						int offset = expr.parseStatement(args, n, token);
						n += offset;
					}
					else if( nodeType == 61)	//goto
					{
						TRExpressionStatGoto expr = new TRExpressionStatGoto();
						expr.init(column, tokenBuffer, columnMetaInput, lookupPool, mapVariable);
						listOfBlockCode.add(expr);
						int offset = expr.parseStatement(args, n, token);
						n += offset;
					}
					else if( nodeType == 59)	//break
					{
						// break and continue become one-token expressions; doExpress stops the
						// block when their node is a TRNodeStatementBreak or
						// TRNodeStatementContinue.
						TRExpression exprBreak = new TRExpression();
						exprBreak.setNewSyntax(true);
						List<String> listCode = new ArrayList<String>();
						listCode.add("break");
						exprBreak.init(column, listCode, columnMetaInput, lookupPool, mapVariable);
						listOfBlockCode.add(exprBreak);
					}
					else if( nodeType == 58)	//continue
					{
						TRExpression exprContinue = new TRExpression();
						exprContinue.setNewSyntax(true);
						List<String> listCode = new ArrayList<String>();
						listCode.add("continue");
						exprContinue.init(column, listCode, columnMetaInput, lookupPool, mapVariable);
						listOfBlockCode.add(exprContinue);
					}
					//variable
					else if( nodeType == 8) // variable
					{
						TRExpressionVariable expr = new TRExpressionVariable();
						expr.init(column, tokenBuffer, columnMetaInput, lookupPool, mapVariable);
						int offset = expr.parseStatement(args, n, token);
						listOfBlockCode.add(expr);
						n += offset;
					}
					else if( nodeType == 62)	//;
					{
						// A ';' with nothing buffered adds no entry.
						if( tokenBuffer.size() != 0 )
						{
							TRExpression expr = new TRExpression();
							expr.setNewSyntax(true);
							try{
								expr.init(column, tokenBuffer, columnMetaInput, lookupPool, mapVariable);
							} catch (DMTransformerException e) {
								throw e;
							}
							listOfBlockCode.add( expr );		
							tokenBuffer.clear();
						}
					}
					//operator
					else 
					{
						tokenBuffer.add( token );
					}
				}catch( Exception e )
				{
					// A message already built in this pass is kept as is; otherwise the message
					// lists the tokens from index 1 up to n.
					if( msg == null ) {
						msg = new StringBuilder("syntax error near at : ");
						for (String arg:args.subList(1, n + 1)){
							msg.append(arg + " ");
						}
						msg.append(", please recheck right next [ " + args.get(n) + " ]  expression");
					}
					throw new DMTransformerException( msg.toString(), e );
				}
			}
		}
	}

	/**
	 * A block consumes its tokens in init, so it reports no extra offset.
	 */
	@Override
	public int parseStatement(List<String> tokenList, int startPos, String statement) throws DMTransformerException {


		return 0;
	}

	/**
	 * Do transformation for an record.
	 *
	 * @param record - Input record.
	 * @return Value after transformation
	 * @throws DMTransformerException
	 */
	@Override
	public TRNode doExpress( IDMRecord record ) throws DMTransformerException
	{
		TRExpression lastExpression = null;
		TRExpression innerexpre = null;
		TRNode lastNode = null;
		// Flags are reset per run, so a break or continue from an earlier run does not carry over.
		bBreak = false;
		bContinue = false;
		bReturn=false;
		int position =0;
		while (position<listOfBlockCode.size()){
			// After a goto, statements are skipped without running until meetmatchLabel matches;
			// the label entry itself is skipped too, and only entries after the goto are searched.
			if (bGoto){
				if (meetmatchLabel(lastNode,position)) bGoto=false;
				position++;
				continue;
			}
			if (listOfBlockCode.get(position) instanceof  TRExpressionBlockCode && ((TRExpressionBlockCode) listOfBlockCode.get(position)).isInnerBlock){
				TRExpression OuterExpression = listOfBlockCode.get(position);
				innerexpre = new TRExpression();
				innerexpre.setNewSyntax(true);
				// Example: arguments ['x','=','{','1',';','}',';'] give start 2;
				// FindMatchingBlockend on the sublist from 2 returns 3, so end is 5 and the span
				// is indices 2 to 5.
				int startof_outerblock= OuterExpression.arguments.indexOf("{");
				int endof_outerblock = startof_outerblock + FindMatchingBlockend(OuterExpression.arguments.subList(startof_outerblock, OuterExpression.arguments.size()));
				// The span is evaluated with a variable map built by MapUtils.DeepcopyMap from
				// mapVariable and the span's tokens, not with mapVariable itself.
				Map<String, TRNodeObject> InnermapVariable = MapUtils.DeepcopyMap(mapVariable,OuterExpression.arguments.subList(startof_outerblock,endof_outerblock+1));
				innerexpre.init(column, OuterExpression.arguments.subList(startof_outerblock,endof_outerblock+1), columnMetaInput, lookupPool, InnermapVariable);
				lastNode = innerexpre.doExpress( record );
				lastExpression = new TRExpression();
				lastExpression.setNewSyntax(true);
				//rewrite arguments;
				List<String> returnargs = OuterExpression.arguments;
				if (endof_outerblock+1>OuterExpression.arguments.size()) endof_outerblock = startof_outerblock+FindMatchingBlockend(OuterExpression.arguments.subList(startof_outerblock,OuterExpression.arguments.size()));
				returnargs.subList(startof_outerblock,endof_outerblock+1).clear();
				// String results, whether direct or held by a variable, are inserted wrapped in
				// single quotes; other non-null results are inserted via toString.
				if (lastNode instanceof TRNodeString ||	(lastNode instanceof TRNodeVariable && (lastNode.getValue() instanceof  TRNodeString))) {
					returnargs.add(startof_outerblock, "'"+lastNode.getValue().toString()+"'");
				} else if (lastNode != null)
					returnargs.add(startof_outerblock, lastNode.getValue().toString());
				// The rewritten list is wrapped as '{ ... ; }', adding the ';' only when the list
				// does not already end with one.
				if (returnargs.get(0) != "{") {
					returnargs.add(0, "{");
					if (returnargs.get(returnargs.size() - 1) != ";") {
						returnargs.add(returnargs.size(), ";");
						returnargs.add(returnargs.size(), "}");
					}else
						returnargs.add(returnargs.size(), "}");
				}
				lastExpression.init(column, returnargs, columnMetaInput, null, mapVariable);
				innerexpre.blockCode.isInnerBlock = false;
			}else lastExpression = listOfBlockCode.get(position);
			lastNode = lastExpression.doExpress( record );
			// break and continue end the whole block, and their node is still returned.
			if( lastNode instanceof TRNodeStatementBreak ) {
				bBreak = true;
				break;
			}
			if( lastNode instanceof TRNodeStatementContinue )
			{
				bContinue = true;
				break;
			}
			// The ':' prefix becomes part of the name that meetmatchLabel compares against label
			// names.
			if( lastNode instanceof TRNodeStatementGoto && !bGoto) {
				tolabel = ":"+((TRNodeStatementGoto) lastNode).getLabelname();
				bGoto = true;
			}
			if( lastExpression.getType() == ExpressionType.RETURN){
				break;
			}
			// Keeping the last non-null result means a trailing statement that yields null still
			// leaves a value to return.
			if (lastNode!=null) setPreNode(lastNode);
			position++;
		}
		// A goto whose label was not found later in this block is an error.
		if (bGoto){
			String msg= "GOTO statement error : label statement does not exist in same block or missing specific label, named " + tolabel ;
			throw new DMTransformerException(msg );
		}
		    if (lastNode == null)
				return getPreNode();
			else return lastNode;
	}

	/**
	 * True only when the entry at position is a label whose name equals tolabel, ignoring case.
	 */
	public boolean  meetmatchLabel( TRNode lastNode,int position){
		if( listOfBlockCode.get(position) instanceof  TRExpressionStatLabel ) {
			return tolabel.equalsIgnoreCase(((TRExpressionStatLabel) listOfBlockCode.get(position)).getLabelname());
		}else {
			return false;
		}
	}


	/**
	 * True when a '{' appears at or before the first ';'; with no ';' the search range is empty
	 * and the result is false. Example: ['y','=','{','1',';'] has its first ';' at 4 and '{' at 2,
	 * so true.
	 */
	public boolean HasInnerBlock(List<String> args){
		int first_of_terminate = args.indexOf(";");
		int out_blockbegin = args.subList(0,first_of_terminate+1).indexOf("{");
		return out_blockbegin != -1;
	}

	/**
	 * Returns the index of the '}' matching the first '{', counting nested pairs on a stack.
	 * Example: ['a','{','b','}','c'] pushes at 1, pops at 3, stops at 4 because the stack is
	 * empty, and returns 3. If the list ends with braces still open, it throws, listing this
	 * block's arguments.
	 */
	public int FindMatchingBlockend(List<String> args)  throws DMTransformerException   {
		Stack<String> stack = new Stack<String>();
		int out_blockbegin = args.indexOf("{");
		int n=out_blockbegin ;
		for( ; n < args.size(); n++ ){
			if(stack.isEmpty() && n!=out_blockbegin) break;
			String token = args.get(n);
			int nodeType = TRNode.getNodeTypeNew(token, columnMetaInput);
			if( nodeType == 50 )
				stack.push(token);
			else if( nodeType == 51 ) stack.pop();
		}
		if (!stack.isEmpty()) {
			StringBuilder msg = new StringBuilder(" error : missing right parentheses ' } ' at ");
			for (String arg:this.arguments){
				msg.append(arg+" ");
			}
			throw new DMTransformerException(msg.toString());
		}
		return n-1;
	}


	public TRNode getPreNode() {
		return preNode;
	}

	public void setPreNode(TRNode preNode) {
		this.preNode = preNode;
	}
}
