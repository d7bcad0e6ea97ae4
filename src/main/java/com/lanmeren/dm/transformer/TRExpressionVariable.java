/*
 * Parses a statement that begins with a variable name into one expression built from the name, the
 * following operator and the tokens up to ";". At evaluation it first checks that the name exists
 * in mapVariable and then evaluates that expression against the record. variableName is set during
 * parsing and read by doExpress, so parsing must come first.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRExpressionVariable extends TRExpression {
	private String variableName = "";
	private int operatorNodeType = 0;
	private TRExpression exprValue = null;

	public TRExpressionVariable() {
		this.setType(ExpressionType.VARIABLE);
		this.bIsBlock = true;
		this.setNewSyntax(true);
	}

	public void init(int column, List<String> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool,Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = column;
		this.columnMetaInput = columnMetaInput;
		this.mapVariable =mapVariable;
		this.lookupPool = lookupPool;
		this.arguments=new ArrayList<String>();
	}
	public int parseStatement(List<String> tokenList, int startPos, String statement) throws DMTransformerException {
		
		List<String> tokenBuffer = new ArrayList<String>();
		int pos = 0;
		variableName = statement;
		arguments.add(statement);
		tokenBuffer.add(statement);
		boolean inblock = false;
		pos++;
		
		// When the name is the last token, the expression is just the name.
		if (tokenList.size() <= (startPos + pos)) {
			 exprValue = new TRExpression();
			 exprValue.setNewSyntax(true);
			 exprValue.init(column, tokenBuffer, columnMetaInput, lookupPool,mapVariable);
			 return pos;

		}
		String nexttoken=tokenList.get(startPos+pos);
		int nextType = TRNode.getNodeTypeNew(nexttoken, columnMetaInput);
		// assignment-style operators wrap the right-hand side in parentheses
		if( nextType == 24 || nextType == 64 || nextType == 65 || nextType == 68 || nextType == 66 || nextType == 67 ){
			tokenBuffer.add(nexttoken);
			tokenBuffer.add("(");
		}else if(nextType == 62){
			// A ";" straight after the name steps pos back so that the loop's pos++ reads it again
			// and ends at once.
			pos--;
		}else{
			arguments.add(nexttoken);
			tokenBuffer.add(nexttoken);
		}
		
		
		while (true) {
			pos++;
			if (tokenList.size() <= (startPos + pos)) {
				String msg = "Incorrect syntax in variable expression, no terminate token";	
				throw new DMTransformerException(msg);
			}
			String token=tokenList.get(startPos+pos);
					
			// Inside a "{", a ";" followed by "}" carries both tokens into the expression, so the
			// block keeps its closing brace.
			if (TRNode.getNodeTypeNew(token, columnMetaInput) == 62) {
				String nextToken=tokenList.get(startPos+pos+1);
				if(inblock && TRNode.getNodeTypeNew(nextToken, columnMetaInput) == 51){
					inblock = false;
					tokenBuffer.add(";");
					tokenBuffer.add(nextToken);
					arguments.add(";");
					arguments.add(nextToken);
				}				
				if( nextType == 24 || nextType == 64 || nextType == 65 || nextType == 68 || nextType == 66 || nextType == 67 ){
					tokenBuffer.add(")");
				}
				exprValue = new TRExpression();
				exprValue.setNewSyntax(true);
				exprValue.init(column, tokenBuffer, columnMetaInput, lookupPool,mapVariable);

				return pos;
			}

			if(token.equals("{")){
				inblock = true;
			}
			arguments.add(token);
			tokenBuffer.add(token);
		}
	}

	public TRNode doExpress(IDMRecord record) throws DMTransformerException {
		// Existence is checked at evaluation time, so an unknown name parses without error and
		// fails only here.
		if (!mapVariable.containsKey(variableName)) {
			String msg = "Variable " + variableName + " does not exist.";	
			throw new DMTransformerException(msg);
		}
		
		TRNode value = null;
		value = exprValue.doExpress(record);
		
		
		return value;
	}
}
