/*
 * Parses a while loop into a condition expression and a body expression, then runs them repeatedly
 * against a record. The condition is either written inline in the statement text and split by
 * DMRule.parseRule, or gathered from the following tokens up to the next statement token. The body
 * is either a brace-balanced block or the tokens up to ";". doExpress keeps looping until the
 * condition is false or the body signals break, return or goto, and it returns the last body
 * result.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRExpressionStatWhile extends TRExpression {
    protected TRExpression exprCondition=null;
    protected TRExpression exprCodeContent=null;

	public TRExpressionStatWhile() {
		this.setType(ExpressionType.WHILE);
		this.bIsBlock = true;
		this.setNewSyntax(true);
	}

	public void init(int column, List<String> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool,Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = column;
		this.arguments = args;
		this.lookupPool = lookupPool;
		this.columnMetaInput = columnMetaInput;
		this.mapVariable=mapVariable;
		
	}
	public int parseStatement(List<String> tokenList, int startPos, String statement) throws DMTransformerException {
		int pos=0;
		// A statement no longer than "while" is the bare keyword, so the condition has to come
		// from the tokens that follow.
		if(statement.length() <= "while".length()){
			List<String> args = new ArrayList<String>();
			while(true){
				 pos++;
			     if(startPos+pos > tokenList.size() ){
			    	 pos--;
			    	 break;
			     }
				 String nextToken=tokenList.get(startPos+pos);
				 int ntype = TRNode.getNodeTypeNew(nextToken, columnMetaInput);
				
			     if( isStatement(ntype) ){
			    	 break;
			     }
			     args.add(nextToken);
			}
			// An empty condition is rejected at parse time rather than at evaluation.
			if(args.size() > 0){
				exprCondition=new TRExpression();
				exprCondition.setNewSyntax(true);
				exprCondition.init(column, args, columnMetaInput, lookupPool,mapVariable);
			}else{
				String msg = "Incorrect syntax in while statement, condition is missing";
				throw new DMTransformerException(msg);
			}
		}else{
			// Removes "while", one more character and the last character, so "while(i<3)" becomes
			// "i<3".
			statement = statement.substring("while".length() + 1, statement.length() - 1);
			List<String> args = null;
			try {
				args = DMRule.parseRule(statement);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e);
			}
			exprCondition = new TRExpression();
			exprCondition.setNewSyntax(true);
			exprCondition.init(column, args, columnMetaInput, lookupPool,mapVariable);
		}
		
		
		List<String> tokenBuffer = new ArrayList<String>();
		
		boolean block = false;		
		// The pre-increment moves past the condition to the first body token.
		String nextToken1=tokenList.get(startPos+ ++pos);
		int ntype = TRNode.getNodeTypeNew(nextToken1, columnMetaInput);
		// 50: block start, 51: block end, 62: end of statement
		if( ntype == 50){
			block = true;			
			tokenBuffer.add("{");
			// blockCount reaches -1 only at the "}" that matches the opening "{"; nested pairs
			// raise and lower it by one.
			int blockCount = 0;
		     while ( true ){
		         pos++;
		         if(tokenList.size() <= startPos + pos){
		        	 String msg = "Incorrect syntax in if/else statment, block section does not match";	
		 			 throw new DMTransformerException(msg);
		         }
		         String token=tokenList.get(startPos+pos);
		         ntype = TRNode.getNodeTypeNew(token, columnMetaInput);
		         if( ntype == 50 ){
		        	tokenBuffer.add("{");
		        	blockCount++;
		         }else if( ntype == 51 ){
		        	tokenBuffer.add("}");
		        	blockCount--;
		        	if(blockCount == -1)
		        		break;
		         }
		         else tokenBuffer.add(token);
	           
		     }
		     exprCodeContent = new TRExpression();
		     exprCodeContent.setNewSyntax(true);
		     exprCodeContent.init(column, tokenBuffer, columnMetaInput, lookupPool,mapVariable);
		     return pos;
		}else{
			// Undone by the loop's first pos++, so the first token read is the one just peeked.
			pos--;
			block = false;
		     while ( true ){
		         pos++;
		         String token=tokenList.get(startPos+pos);
		         ntype = TRNode.getNodeTypeNew(token, columnMetaInput);
		         if( ntype == 62){	        	
		        	 break;
		         }	         
		         tokenBuffer.add(token);
		     }
		     exprCodeContent = new TRExpression();
		     exprCodeContent.setNewSyntax(true);
		     exprCodeContent.init(column, tokenBuffer, columnMetaInput, lookupPool,mapVariable);	     
		     return pos;
		}
	}
	
	public TRNode doExpress(IDMRecord record) throws DMTransformerException {
		// Returned if the condition is false on the first test, so a loop that never runs yields
		// an empty-string node.
		TRNode	lastNode = new TRNodeString("");		 
		
		while(true){
			TRNode nodeCondition = exprCondition.doExpress(record);
			// The condition is accepted either as a TRNodeBoolean or as a TRNodeObject wrapping a
			// Boolean. Anything else throws.
			if( nodeCondition instanceof TRNodeBoolean){
				if(!((TRNodeBoolean)nodeCondition).getBoolean()){
					return lastNode;
				}
			}else if( nodeCondition instanceof TRNodeObject && nodeCondition.getValue() instanceof Boolean ){
				String s = nodeCondition.getValue().toString();
				if("false".equalsIgnoreCase(s)){
					return lastNode;
				}
			}else{
				String msg = "While loop condition must be boolean value.";	
				throw new DMTransformerException(msg);
			}
			
		    TRNode returnNode=exprCodeContent.doExpress(record);			
			// Break and return both end the loop with blockCode.getPreNode() when blockCode is
			// set, and with the previous body result otherwise. Continue goes back to re-test the
			// condition.
			if(exprCodeContent.isBreak()){
				if(exprCodeContent.blockCode != null)
				    return exprCodeContent.blockCode.getPreNode();
				else
					return lastNode;
			}
			if(exprCodeContent.isContinue()){
				continue;
			}
			if(exprCodeContent.isReturn()){
				if(exprCodeContent.blockCode != null)
			        return exprCodeContent.blockCode.getPreNode();
				else
					return lastNode;
			}
			// Goto ends the loop but yields this pass's body result.
			if(exprCodeContent.isGoto()){
				lastNode = returnNode;
				return lastNode;
			}		
			lastNode = returnNode;
		}			
		
	}
}
