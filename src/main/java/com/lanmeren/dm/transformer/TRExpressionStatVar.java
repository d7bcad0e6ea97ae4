/*
 * Handles var declarations. parseStatement walks the tokens after the var keyword and, for each
 * declared name, records the name and a TRExpression for its initial value in two parallel lists.
 * doExpress then evaluates those values in order and stores a TRNodeVariable for each name in the
 * shared mapVariable. getVariablenameList walks the same token shape but only collects the names,
 * lowercased, without building expressions. arguments accumulates the tokens that have been read
 * so that error messages can echo the statement.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRExpressionStatVar extends TRExpression {
	
	/**
	 * Index-aligned with listOfVariableValue: parseStatement adds one entry to each list per
	 * declared name, and doExpress pairs them by position.
	 */
	private List<String> listOfVariableName = new ArrayList<>();
	private List<TRExpression> listOfVariableValue = new ArrayList<>();
	
	public TRExpressionStatVar() {
		this.setType(ExpressionType.VAR);
		this.bIsBlock = true;
		this.setNewSyntax(true);
	}
	
	public void init(int column, List<String> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool,Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = column;
		this.arguments =new ArrayList<String>();
		this.lookupPool = lookupPool;
		this.columnMetaInput = columnMetaInput;
		this.mapVariable = mapVariable;	
	}
	
	public int parseStatement(List<String> tokenList, int startPos, String statement) throws DMTransformerException {		
		// The keyword goes in first so that error messages reproduce the whole statement.
		arguments.add(statement);
		List<String> tokenBuffer = new ArrayList<String>();
		int pos = 0;
		while(true){
			pos++;
			// Running out of tokens before a ";" ends parsing normally rather than failing.
			if(startPos + pos >= tokenList.size()){
				return pos;
			}
			
			String token = tokenList.get(startPos + pos);
			arguments.add(token);
			int ntype = TRNode.getNodeTypeNew(token, columnMetaInput);
			
			// 62: end of statement
			if(ntype == 62){
				return pos;
			}		
			
			// 25: comma delimiter
			if(ntype == 25){
				continue;
			}
			
			// 8: variable
			if((ntype != 8)){
				String msg = "var must be declare an variable.";	
				throw new DMTransformerException(msg);
			}
			
			listOfVariableName.add(token);
			
			if(startPos + pos + 1 >= tokenList.size()){
				String msg = "incorrect ending of var statement.";	
				throw new DMTransformerException(msg);
			}
			
			String nextToken = tokenList.get(startPos + pos + 1);
			arguments.add(nextToken);
			// 24: ":=" initial value assignment
			if(TRNode.getNodeTypeNew(nextToken, columnMetaInput) == 24){
				// Rejects ":=" followed either by nothing or directly by ";".
				if((startPos + pos + 2 >= tokenList.size() ||( startPos + pos + 2 <tokenList.size() && tokenList.get(startPos + pos + 2).equals(";")))){
					StringBuilder msg = new StringBuilder("no right value after := in var syntax. At statement : ");
					for(String arg:arguments){
						msg.append(arg+" ");
					}
					throw new DMTransformerException(msg.toString());
				}else{
					String token1=null;
					int	indexofDELIMITER=tokenList.subList(startPos + pos + 2, tokenList.size()).indexOf(",");
					int	indexofDELIMINATE=tokenList.subList(startPos + pos + 2, tokenList.size()).indexOf(";");
					
					// compare_INDEX is the offset from the first value token to the first "," when
					// that comes before the first ";", otherwise the offset of ";" (-1 if there is
					// none). For "x := a + b , y" the value starts at "a" and the "," is 3 tokens
					// on.
					int compare_INDEX =(indexofDELIMITER !=-1 &&(indexofDELIMITER<indexofDELIMINATE))?indexofDELIMITER:indexofDELIMINATE;
					// An offset of 1 means a single-token value such as "x := 5 ;". pos moves onto
					// that token, so the next loop pass reads the delimiter. Offsets 0 and -1 also
					// take this branch.
					if(compare_INDEX <= 1){
						token1 = tokenList.get(startPos + pos + 2);
						arguments.add(token1);
						tokenBuffer.add(token1);						
						pos += 2;
					}else{
						pos+=2;
						// Looks for the variable's own name among its value tokens.
						int indexof_variable=tokenList.subList(startPos + pos, startPos + pos+compare_INDEX).indexOf(token);
						if(indexof_variable!=-1){
							String msg="synax error: Var cannot be assigned within its own declaration";
							throw new DMTransformerException(msg);
						}
						// A multi-token value is wrapped in parentheses. For "x := a + b ;" the
						// loop copies a, +, b and leaves pos on ";", and pos-=1 moves it back to
						// "b" so that the outer pos++ lands on ";".
						tokenBuffer.add("(");
						
						while(compare_INDEX-->0){
							token1=tokenList.get(startPos + pos++);
							// Meeting another var keyword inside the value means the ";" was left
							// out.
							if(token1.equalsIgnoreCase("var")){
								StringBuilder msg=new StringBuilder("syntax error: missing '; ' at the end of var statement : ");
								for(String arg:arguments){
									msg.append(arg+" ");
								}
								throw new DMTransformerException(msg.toString());
							}
							arguments.add(token1);
							tokenBuffer.add(token1);
						}
						tokenBuffer.add(")");
						pos-=1;
					}
					TRExpression exprValue = new TRExpression();
					exprValue.setNewSyntax(true);
					exprValue.init(column, tokenBuffer, columnMetaInput, lookupPool,mapVariable);

					listOfVariableValue.add(exprValue);
					tokenBuffer.clear();				
				}
			}else if(TRNode.getNodeTypeNew(nextToken, columnMetaInput) != 62 && TRNode.getNodeTypeNew(nextToken, columnMetaInput) != 25){
				String msg = "incorrect token '"+ nextToken +"' in var syntax.";	
				throw new DMTransformerException(msg);
			}else{				
				// Without ":=" the value is the empty string literal, and pos is not advanced, so
				// the next pass reads the "," or ";".
				tokenBuffer.add("''");
				TRExpression exprValue = new TRExpression();
				exprValue.setNewSyntax(true);
				exprValue.init(column, tokenBuffer, columnMetaInput, lookupPool,mapVariable);

				listOfVariableValue.add(exprValue);
				tokenBuffer.clear();				
			}
		}
	}
	
	/**
	 * Returns lowercased names in declaration order and skips value tokens without parsing them.
	 */
	public List<String> getVariablenameList(List<String> tokenList,int startPos,String statement) throws DMTransformerException{
		
		List<String> listOfVName = new ArrayList<>();
		
		int nodeType;
		int pos = 0;
		while(true){
			pos++;
			if(startPos + pos >= tokenList.size()){
				break;
			}
			
			String token = tokenList.get(startPos + pos);
			nodeType = TRNode.getNodeTypeNew(token, columnMetaInput);
					
			if(nodeType == 62){
				break;
			}		
			
			if(nodeType == 25){
				continue;
			}
			
			if(nodeType == 8){
				listOfVName.add(token.toLowerCase());
			}else{
				String msg = "var must be declare an variable.";	
				throw new DMTransformerException(msg);
			}
			
			if(startPos + pos + 1 >= tokenList.size()){
				String msg = "incorrect ending of var statement.";	
				throw new DMTransformerException(msg);
			}
			
			String nextToken = tokenList.get(startPos + pos + 1);
			if(TRNode.getNodeTypeNew(nextToken, columnMetaInput) == 24){
				if(startPos + pos + 2 >= tokenList.size()){
					String msg = "no right value after := in var syntax.";	
					throw new DMTransformerException(msg);
				}else{			
					int	indexofDELIMITER=tokenList.subList(startPos + pos + 2, tokenList.size()).indexOf(",");
					int	indexofDELIMINATE=tokenList.subList(startPos + pos + 2, tokenList.size()).indexOf(";");
					
					int compare_INDEX =(indexofDELIMITER !=-1 &&(indexofDELIMITER<indexofDELIMINATE))?indexofDELIMITER:indexofDELIMINATE;
					
					// pos lands one token before the delimiter, so the loop's pos++ reads that ","
					// or ";".
					pos = pos + compare_INDEX +1;
				}
			}else if(TRNode.getNodeTypeNew(nextToken, columnMetaInput) != 62 && TRNode.getNodeTypeNew(nextToken, columnMetaInput) != 25){
				String msg = "incorrect token '"+ nextToken +"' in var syntax.";	
				throw new DMTransformerException(msg);
			}else{				
				pos++;
			}
		}
		
		
		return listOfVName;
	}
	@Override
	public TRNode doExpress(IDMRecord record) throws DMTransformerException {
		new ArrayDeque<>(this.stackCopy);
		TRNode value = null;
		TRNodeVariable valueObject = null;
		int n = 0;
		for(String name : listOfVariableName){
			valueObject = new TRNodeVariable(bKeepNull);
			TRExpression exprValue = listOfVariableValue.get(n);
			value = exprValue.doExpress(record);		
			valueObject.init(column, name, columnMetaInput, lookupPool,mapVariable);
			// Only an evaluation tied to a column (column not -1) can fail here. It fails when the
			// name already exists with column -1, meaning the prerule declared it. column+1 gives
			// a 1-based column number in the message.
			if(column !=-1 && mapVariable.get(name)!=null && mapVariable.get(name).column ==-1){
				String msg=Messages.getString("Error.Transform.ExpressionRuntime",name,column+1,"cannot redeclare same variable name which has declared in prerule!");
				throw new DMTransformerException(msg);
			}
			// Replaces any earlier entry under the same name before the value is set on the new
			// node.
			mapVariable.put(name, valueObject);
			valueObject.setValue(value);
			n++;
		}
		
		return valueObject;		
	}
}
