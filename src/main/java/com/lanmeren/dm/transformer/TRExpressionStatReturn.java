/*
 * Parses a return statement into one inner TRExpression and evaluates it against a record.
 * parseStatement picks one of three forms: statement text longer than six characters carries its
 * argument inline and is split by DMRule.parseRule, a following "{" starts a brace-balanced block,
 * and otherwise tokens are gathered up to ";" or "}". doExpress only delegates to that inner
 * expression, so parseStatement must run before it.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRExpressionStatReturn extends TRExpression {
	private TRExpression exprReturn = null;
	
	public TRExpressionStatReturn() {
		this.setType(ExpressionType.RETURN);
		this.bIsBlock = true;
		this.setNewSyntax(true);
	}
	public void init(int column, List<String> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool,Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = column;
		this.arguments = args;
		this.lookupPool = lookupPool;
		this.columnMetaInput = columnMetaInput;
		this.mapVariable = mapVariable;		
	}
	public int parseStatement(List<String> tokenList, int startPos, String statement) throws DMTransformerException {		
		List<String> tokenBuffer = new ArrayList<String>();	
		if(statement.length() > 6){
			// Drops the first seven characters and the last one, so "return(x)" yields "x".
			// Returning 0 tells the caller that no tokens from tokenList were consumed.
			String ruleargs = statement.substring(7, statement.length() - 1);
			List<String> args = null;
			try {
				args = DMRule.parseRule(ruleargs);
			} catch (Exception e) {
				throw new DMTransformerException(e);
			}
			exprReturn = new TRExpression();
			exprReturn.setNewSyntax(true);
			exprReturn.init(column, args, columnMetaInput, lookupPool,mapVariable);
			return 0;
		}
		// pos starts at 1 because startPos holds the return keyword itself.
		int pos = 1;
		boolean block = false;
		String nextToken1=tokenList.get(startPos+pos);
		int ntype = TRNode.getNodeTypeNew(nextToken1, columnMetaInput);
		// 50: block start, 51: block end, 62: end of statement
		if( ntype == 50){
			block = true;
			tokenBuffer.add("{");
			// blockCount counts opens nested inside the first "{", so the matching outer "}" takes
			// it to -1; for "{ a { b } }" the inner "}" brings it back to 0 and the outer one ends
			// the loop, with every brace kept in tokenBuffer.
			int blockCount = 0;
		     while ( true ){
		         pos++;
		         if(tokenList.size() <= startPos + pos){
		        	 String msg = "Incorrect syntax in if statment, block section does not match";	
		 			 throw new DMTransformerException(msg);
		         }
		         String token = tokenList.get(startPos+pos);
		         ntype = TRNode.getNodeTypeNew(token, columnMetaInput);
		         if( ntype == 50 ){
		        	tokenBuffer.add("{");
		        	blockCount++;
		         }else if( ntype == 51 ){
		        	tokenBuffer.add("}");
		        	blockCount--;
		        	if(blockCount == -1)
		        		break;
		         }else{
		        	tokenBuffer.add(token); 
		         }	           
		     }
		     exprReturn = new TRExpression();
		     exprReturn.setNewSyntax(true);
		     exprReturn.init(column, tokenBuffer, columnMetaInput, lookupPool,mapVariable);
		     return pos;
		}
        StringBuilder	   sb = new StringBuilder();
	     while ( true ){
	         String token=tokenList.get(startPos+pos);
	         ntype = TRNode.getNodeTypeNew(token, columnMetaInput);
	         if( ntype == 62){	        	
	        	 break;
	         }	
	         // On "}" pos steps back so the returned position stops before the brace and leaves it
	         // to the enclosing block; on ";" pos stays on the semicolon.
	         if( ntype == 51){	        	
	        	 pos--;
	        	 break;
	         }
	         tokenBuffer.add(token);
	         pos++;
	     }	     
		exprReturn = new TRExpression();
		exprReturn.setNewSyntax(true);
		exprReturn.init(column, tokenBuffer, columnMetaInput, lookupPool,mapVariable);
		return pos;
	}
	
	
	/**
	 * The result is whatever the inner expression yields, unchanged.
	 */
	public TRNode doExpress(IDMRecord record) throws DMTransformerException {
		TRNode nodeReturn=exprReturn.doExpress(record);
		return nodeReturn;

	}
}
