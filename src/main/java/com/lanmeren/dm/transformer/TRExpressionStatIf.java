package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  If example
 *      if(condition){
 *          ...
 *      } elseif(condition2) {
 *          ...
 *      } else {
 *          ...
 *      } 
 */

public class TRExpressionStatIf extends TRExpression {
    /**
     * exprCondition and exprIf hold the leading if branch. exprCondition is evaluated for every
     * record before any other branch.
     */
    protected TRExpression exprCondition = null;
    protected TRExpression exprIf = null;
    /**
     * exprElse stays null when no else follows, and doExpress then returns null if no condition is
     * true.
     */
    protected TRExpression exprElse = null;
    /**
     * These two lists are parallel and indexed by elseif position. Each must hold elseifCount
     * entries, because doExpress reads both at every index below that count.
     */
    protected List<TRExpression> listOfElseIfCondition = new ArrayList<TRExpression>();
    protected List<TRExpression> listOfExprElseIf = new ArrayList<TRExpression>();
    protected int elseifCount = 0;

    
    public TRExpressionStatIf() {
        setType(TRExpression.ExpressionType.IF);
        bIsBlock = true;
    }
    
    @Override
    public void init(int column, List<String> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> pool) throws DMTransformerException {
        this.column = column;
        arguments=args;
        this.lookupPool = lookupPool;
        this.columnMetaInput = columnMetaInput;
        this.mapVariable = pool;
    }
    
    
    /**
     * Structure
     *      Format 1:  if (conditon)  expression.
     *      Format 2:  if (conditon){
     *                      block
     *                  }
     *          
     * Format 1:
     *  ARG1 ...(condition)
     *  ARG2 expression
     *      
     * Format 2
     *      get all tokens until a matching }
     *      Check if that next statement is an else so we can keep processing.
    */
    @Override
    public int parseStatement(List<String> tokenList, int startPos, String statement) throws DMTransformerException {
        // Returns the offset, relative to startPos, of the last token of the whole construct.
        // Example: "if(a>1)", "{", "x=1", ";", "}", "y=2" at startPos 0. The if section returns 4
        // (the '}'), no elseif adds 0, and "y=2" is not an else, so 4 is returned.
        int pos = 0;
        
        
        //---------------------------------------------------------
    	//
        //  Step 1: parse if statement
        //          get embedded block statement and condition rule
        //--------------------------------
        int offset = parseIfSection(tokenList, startPos, statement);
 		pos += offset;
 		
        //---------------------------------------------------------
    	//
        //  Step 2: parse all elseif statement
        //          get embedded block statement and condition rule
        //--------------------------------
        offset = parseElseIfSection(tokenList, startPos+pos);
 		pos += offset;
 		
 		
        //---------------------------------------------------------
    	//
        //  Step 3: parse else statement
        //          get embedded block statement for else section
        //--------------------------------
        pos++;
        String nextToken_2 = tokenList.get(startPos + pos);
        if (TRNode.getNodeTypeNew(nextToken_2, columnMetaInput) == 54) {
        	// parseElseSection gets the else token's index and returns an offset relative to it,
        	// which is added on.
        	offset = parseElseSection(tokenList, startPos+pos);
        	pos += offset;
        }else {
        	// Not an else: step back so the returned offset still ends on the last consumed token.
        	pos--;
        }
        
        return pos;
    }
    



    //----------------------------------------------------------
	//
	//  Run if statement
	//
	//--------------------------------

    @Override
    public TRNode doExpress(IDMRecord record) throws DMTransformerException  {
        boolean bCondition = false;
        // Truthiness rules: TRNodeBoolean by its value, and TRNodeString only when it equals
        // "true" ignoring case. TRNodeNumberLong counts only when greater than zero, so 0 and
        // negatives are false. TRNodeObject counts only when it wraps a Boolean, and any other
        // node type throws.
        TRNode nodeCondition = this.exprCondition.doExpress(record);
        if(nodeCondition instanceof TRNodeBoolean) {
            bCondition = ((TRNodeBoolean)nodeCondition).getBoolean();
        } else if (nodeCondition instanceof TRNodeString) {
            String s = nodeCondition.getValue().toString();
            if("true".equalsIgnoreCase(s)) {
                bCondition = true;
            }
        } else if (nodeCondition instanceof TRNodeNumberLong) {
            Long l = (Long) nodeCondition.getValue();
            if(l > 0) {
                bCondition = true;
            }
        } else if ((nodeCondition instanceof TRNodeObject) && (nodeCondition.getValue() instanceof Boolean)) {
            String s = nodeCondition.getValue().toString();
            if("true".equalsIgnoreCase(s)) {
                bCondition = true;
            }
        } else {
            throw new DMTransformerException("if condition return value is not boolean");
        }
        
        // Only the first true branch runs, and later elseif conditions are not evaluated.
        if(bCondition) {
            TRNode nodeIfResult = exprIf.doExpress(record);
            return nodeIfResult;
        } else {
        	//---------------------------------------------------------
        	// run all related elseif statements
        	//--------------------------------
        	boolean trueElseIf = false;
        	if (this.elseifCount>0) {
	        	// Elseif conditions are tried in source order, each only when every earlier one
	        	// was false. trueElseIf is never reset, but a true value returns at once, so it is
	        	// false at every later check.
	        	for (int cnt = 0 ; cnt < this.elseifCount ; cnt++) {
	        		TRExpression condElseIf = this.listOfElseIfCondition.get(cnt); 
	        		TRExpression exprElseIf = this.listOfExprElseIf.get(cnt);
	        		TRNode nodeElseIf = condElseIf.doExpress(record);

	               if(nodeElseIf instanceof TRNodeBoolean) 
	            	   trueElseIf = ((TRNodeBoolean)nodeElseIf).getBoolean();
	                else if (nodeElseIf instanceof TRNodeString) {
	                    String s = nodeElseIf.getValue().toString();
	                    if("true".equalsIgnoreCase(s)) 
	                    	trueElseIf = true;
	                } else if (nodeElseIf instanceof TRNodeNumberLong) {
	                    Long l = (Long) nodeElseIf.getValue();
	                    if(l > 0) 
	                    	trueElseIf = true;
	                } else if ((nodeElseIf instanceof TRNodeObject) && (nodeElseIf.getValue() instanceof Boolean)) {
	                    String s = nodeElseIf.getValue().toString();
	                    if("true".equalsIgnoreCase(s)) {
	                        trueElseIf = true;
	                    }
	                } else 
	            	    throw new DMTransformerException("else if condition return value is not boolean");

	            	//---------------------------------------------------------
	               	// if true, run express, and escape
	               	// if false, run next one (if any)
	               	//----------------------------------
	               	if (trueElseIf){
	                    TRNode nodeIfResult = exprElseIf.doExpress(record);
	                	return nodeIfResult;
	               	}
	        	}
        	}
        	
        	//----------------------------------------------------------
        	// run else statement if it exists
        	//-----------------------------
            if(exprElse != null) {
                TRNode nodeElseResult = exprElse.doExpress(record);
                return nodeElseResult;
            } else {
                // No true condition and no else means the statement yields null.
                return null;
            }
        }
    }

    
    //----------------------------------------------------------
	//
	//  Parse if section
	//
	//--------------------------------
    private int parseIfSection(List<String> tokenList, int startPos, String statement) throws DMTransformerException {
        // Returns the offset, relative to startPos, of the if branch's last token. That is the
        // closing '}' for a braced block, or the ';' (or the ending statement token) for a single
        // statement.
        List<String> tokenBufferTrue = new ArrayList<String>();
        int pos = 1;
        List<String> args = null;
        boolean block = false;
        
        // The condition travels inside the if token itself, as in "if(a>1)". An if without
        // parentheses is rejected before any following token is read.
        if(hasParentheses(statement)) {
            // extract condition and parse it into arguments.
            statement = getInsideParentheses(statement);

            // Use the rule parser to parse the condition
            try {
                // Any failure while parsing the condition is rethrown as DMTransformerException
                // wrapping the cause.
                args =  DMRule.parseRule(statement);
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new DMTransformerException(e);
            }
            
            exprCondition = new TRExpression();
            exprCondition.setNewSyntax(true);
            exprCondition.init(column, args, columnMetaInput, lookupPool, mapVariable);
        } else {
            String msg = "IF statement must follow (condition).\n" +
            		dumpTokens(tokenList, startPos);                
            throw new DMTransformerException(msg);
        }

        
		//---------------------------------------------------------
		//
		//  get all tokens until a matching }
		//  Benefit of this is that we can then run this pseudo expression
		//  to get the attached block working!
		//--------------------------------
        String nextToken_true = tokenList.get(startPos + pos);
        // The token after the if token decides the form. Type 50 opens a braced block, type 0
        // (unrecognised) is an error, and anything else starts a single statement.
        int token_true = TRNode.getNodeTypeNew(nextToken_true, columnMetaInput);
        if (token_true == 50) {		// If have block
            block = true;
            tokenBufferTrue.add("{");
            // blockCount counts nested opening braces, and the outer closing brace drives it to
            // -1, which ends the scan. Example: "{", "{", "}", "}" gives 0, 1, 0, -1. Running off
            // the end of the list throws instead of looping.
            int blockCount = 0;
            
			while (true) {
				pos++;
				if (tokenList.size() <= (startPos + pos)) {
					String msg = "Incorrect syntax in if statment, block section does not match";				
					throw new DMTransformerException(msg);
				}
				String token = tokenList.get(startPos + pos);
				if(TRNode.getNodeTypeNew(token, columnMetaInput) == 50) {
					tokenBufferTrue.add("{");
					blockCount++;
				} else if (TRNode.getNodeTypeNew(token, columnMetaInput) == 51) {
					tokenBufferTrue.add("}");
					blockCount--;
					// The closing '}' was just added, so the buffer holds a complete braced block
					// and pos stays on that brace.
					if (blockCount == -1) {		// done with the block
						break;
					}
				}
				else tokenBufferTrue.add(token);
			}
			
			
			//---------------------------------------------------------
			//
			//  Initialize expression exprIf based on token-list tokenBufferTrue
			//--------------------------------
			exprIf = new TRExpression();
			exprIf.setNewSyntax(true);
			exprIf.init(column, tokenBufferTrue, columnMetaInput, lookupPool, mapVariable);
	        
        } else if(token_true == 0) {
            String msg = "Unknown node type: '" +
            		nextToken_true + "' in IF statement.\n" +
            		dumpTokens(tokenList, startPos);                
            throw new DMTransformerException(msg);
        } else {
        	block = false;
        	
    		//---------------------------------------------------------
    		//
    		//  get all tokens until the end of the statement
    		//  Benefit of this is that we can then run this pseudo expression
    		//  to get the attached block working!
    		//--------------------------------
        	pos --;
			boolean hasgoto = false;
			// A single statement is wrapped as "{ ... ; }" so it can run like a braced block.
			tokenBufferTrue.add("{");
			while (true) {
				pos++;
				// There is no bounds check in this loop. A single statement with no ';' before the
				// list ends throws IndexOutOfBoundsException.
				String token = tokenList.get(startPos + pos);
				if(token.equalsIgnoreCase("goto")){
					//---------------------------------------------------------
					//
					//	If statement includes goto as action, then clear other tokens.
					//--------------------------------
					hasgoto = true;
					// A goto discards everything gathered so far, including the opening '{'. With
					// hasgoto set, the ';' adds nothing, so the buffer ends as just the goto token
					// and its label.
					tokenBufferTrue.clear();
				}
				// Type 62 is the ';' terminator. It is not copied into the buffer, and pos stays
				// on it so the returned offset includes it.
				if (TRNode.getNodeTypeNew(token, columnMetaInput) == 62) {
					if(!hasgoto){
						tokenBufferTrue.add(";");
						tokenBufferTrue.add("}");
					}
					break;
				}
				tokenBufferTrue.add(token);
				// Types 59 and 58 end the scan on the token itself. That token is kept, and
				// List.remove(Object) drops the first "{", leaving the buffer unwrapped.
				if (TRNode.getNodeTypeNew(token, columnMetaInput) == 59 || 
					TRNode.getNodeTypeNew(token, columnMetaInput) == 58) {		// If have new statement
					tokenBufferTrue.remove("{");
					break;
				}					
			}
			
			
			//---------------------------------------------------------
			//
			//  Initialize expression exprIf based on token-list tokenBufferTrue
			//--------------------------------
			exprIf = new TRExpression();
			exprIf.setNewSyntax(true);
			exprIf.init(column, tokenBufferTrue, columnMetaInput, lookupPool, mapVariable);
        }
        
        return pos;
    }
    
    
    //----------------------------------------------------------
	//
	//  Parse one elseif section (old "else if" syntax)
	//
	//--------------------------------
    private int parseElseIfSectionOld(List<String> tokenList, int startPos) throws DMTransformerException {
        int pos = 0;

    	//---------------------------------------------------------
		//
		//  This elseif means like "if" statement, and last "if" statement 
		//  could have several "elseif" follow by it.
		//  So we should make sure it all the records!
		//--------------------------------
        while (startPos + pos + 2 <= tokenList.size() ) {
        	
	    	//---------------------------------------------------------
			//
			//  else statement
			//  search for first token
			//--------------------------------
	        pos++;
	        String nextTokenElse = tokenList.get(startPos + pos);	        
	        if (TRNode.getNodeTypeNew(nextTokenElse, columnMetaInput) != 54) {
	            pos--;
	            break;
	        }
	        
	
	    	//---------------------------------------------------------
			//
			//  else statement
			//  search for if token
			//--------------------------------
	        pos++;
	        String nextTokenElseIf = tokenList.get(startPos + pos);
	        if (TRNode.getNodeTypeNew(nextTokenElseIf, columnMetaInput) != 52) {
	            pos -= 2;
	            break;
	        }
	        
	    	//---------------------------------------------------------
			//
			//  elseif statement
			//  parse elseif section
			//--------------------------------
	        elseifCount++;
	        
	        if (nextTokenElseIf.length()<=2){	//	Old syntax elseif section, for example  else if condition
    	
				List<String> args = new ArrayList<String>();
		        while (true) {
	                pos++;
	                if(startPos + pos > tokenList.size()) {
	                    pos--;
	                    break;
	                }                
	                String nextToken = tokenList.get(startPos + pos);
	                int ntype = TRNode.getNodeTypeNew(nextToken,
	                        columnMetaInput);
	                if(isStatement(ntype)) {
	                    break;
	                }
	                args.add(nextToken);
		        }

		        if(args.size() > 0) {
		            TRExpression exprElseIfCondition = new TRExpression();
		            exprElseIfCondition.init(this.column, args, columnMetaInput, lookupPool, mapVariable);
		            listOfElseIfCondition.add(exprElseIfCondition);
		        }
	       }else{ //New Syntax for ElseIf Section, for example else if(condition)
	    	   
	    	   nextTokenElseIf = nextTokenElseIf.substring(3, nextTokenElseIf.length()-1);
	    	   List<String> args = null;
               try {
                   args =  DMRule.parseRule(nextTokenElseIf);
               }
               catch (Exception e){
                   e.printStackTrace();
                   throw new DMTransformerException(e);
               }
	            TRExpression exprElseIfCondition = new TRExpression();
	            exprElseIfCondition.init(column, args, columnMetaInput, lookupPool, mapVariable);
	            listOfElseIfCondition.add(exprElseIfCondition);
	       }
		   
	        
    	   //---------------------------------------------------------
    	   //
    	   //  get all tokens until a matching }
    	   //  Benefit of this is that we can then run this pseudo expression
    	   //  to get the attached block working!
    	   //--------------------------------
			List<String> tokenBufferElseIf = new ArrayList<String>();
			boolean block = false;
			pos ++;
			String nextToken_1 = tokenList.get(startPos + pos);
			int token1type = TRNode.getNodeTypeNew(nextToken_1, columnMetaInput);
			if (token1type == 50) {		// If have block
				block = true;
				tokenBufferElseIf.add("{");
				int blockCount = 0;
				while (true) {
					pos++;
					if (tokenList.size() <= (startPos + pos)) {
						String msg = "Incorrect syntax in if statment, block section does not match";				
						throw new DMTransformerException(msg);
					}
					String token = tokenList.get(startPos + pos);
					if(TRNode.getNodeTypeNew(token, columnMetaInput) == 50) {
						tokenBufferElseIf.add("{");
						blockCount++;
					} else if (TRNode.getNodeTypeNew(token, columnMetaInput) == 51) {
						tokenBufferElseIf.add("}");
						blockCount--;
						if (blockCount == -1) {		// done with the block
							break;
						}
					}
					else tokenBufferElseIf.add(token);
				}
	
				TRExpression exprElseIf = new TRExpression();
				exprElseIf.init(column, tokenBufferElseIf, columnMetaInput, lookupPool, mapVariable);
		        listOfExprElseIf.add(exprElseIf);
		        
	        } else if(token1type == 0) {
		            String msg = "Unknown node type: '" +
		            		nextToken_1 + "' in IF statement.\n" +
		            		dumpTokens(tokenList, startPos, startPos+pos);                
		            throw new DMTransformerException(msg);
		     } else {
		        	block = false;
		        	//---------------------------------------------------------
		    		//
		    		//  get all tokens until the end of the statement
		    		//  Benefit of this is that we can then run this pseudo expression
		    		//  to get the attached block working!
		    		//--------------------------------
		        	pos --;
					boolean hasgoto = false;
					tokenBufferElseIf.add("{");
					while (true) {
						pos++;
						String token = tokenList.get(startPos + pos);
						if(token.equalsIgnoreCase("goto")){
							//---------------------------------------------------------
							//
							//	If statement includes goto as action, then clear other tokens.
							//--------------------------------
							hasgoto = true;
							tokenBufferElseIf.clear();
						}
						if (TRNode.getNodeTypeNew(token, columnMetaInput) == 62) {
							if(!hasgoto){
								tokenBufferElseIf.add(";");
								tokenBufferElseIf.add("}");
							}
							break;
						}
						tokenBufferElseIf.add(token);					
						if (TRNode.getNodeTypeNew(token, columnMetaInput) == 59 || 
							TRNode.getNodeTypeNew(token, columnMetaInput) == 58) {		// If have new statement
							tokenBufferElseIf.remove("{");
							break;
						}					
					}
					
					
					//---------------------------------------------------------
					//
					//  Initialize expression exprElseIf based on token-list tokenBufferElseIf
					//--------------------------------
					TRExpression exprElseIf = new TRExpression();
					exprElseIf.init(column, tokenBufferElseIf, columnMetaInput, lookupPool, mapVariable);
			        listOfExprElseIf.add(exprElseIf);
		        }
        }

        return pos;
    }
    
    
    //----------------------------------------------------------
	//
	//  Parse one elseif section
	//
	//--------------------------------
    private int parseElseIfSection(List<String> tokenList, int startPos) throws DMTransformerException {
        // Parses zero or more consecutive elseif sections. Each is a type-53 token carrying its
        // condition in parentheses, such as "elseif(b>2)", followed by a braced block or a single
        // statement. Returns the offset of the last consumed token relative to startPos, or 0 when
        // no elseif follows.
        int pos = 0;

    	//---------------------------------------------------------
		//
		//  This elseif means like "if" statement, and last "if" statement 
		//  could have several "elseif" follow by it.
		//  So we should make sure it all the records!
		//--------------------------------
        while (startPos + pos + 2 <= tokenList.size() ) {
        	
	    	//---------------------------------------------------------
			//
			//  search for elseif token
			//--------------------------------
	        pos++;
	        String nextTokenElseIf = tokenList.get(startPos + pos);
	        if (TRNode.getNodeTypeNew(nextTokenElseIf, columnMetaInput) != 53) {
	            // Not an elseif: undo the peek so the offset stays on the last consumed token.
	            pos --;
	            break;
	        }
	        
	    	//---------------------------------------------------------
			//
			//  elseif statement
			//  parse elseif section
			//--------------------------------
	        elseifCount++;
	     
    	   //---------------------------------------------------------
    	   //
    	   //  Check if following by parentheses
    	   //  To get condition from parentheses
    	   //--------------------------------
           if(hasParentheses(nextTokenElseIf)) {
               // extract condition and parse it into arguments.
        	   nextTokenElseIf = getInsideParentheses(nextTokenElseIf);
			   List<String> args = null;
			   try {
			       args =  DMRule.parseRule(nextTokenElseIf);
			   }
			   catch (Exception e){
			       e.printStackTrace();
			       throw new DMTransformerException(e);
			   }
	           TRExpression exprElseIfCondition = new TRExpression();
	           exprElseIfCondition.setNewSyntax(true);
	           exprElseIfCondition.init(this.column, args, columnMetaInput, lookupPool, mapVariable);
	           listOfElseIfCondition.add(exprElseIfCondition);
	
		   
	        
	    	   //---------------------------------------------------------
	    	   //
	    	   //  get all tokens until a matching }
	    	   //  Benefit of this is that we can then run this pseudo expression
	    	   //  to get the attached block working!
	    	   //--------------------------------
				List<String> tokenBufferElseIf = new ArrayList<String>();
				boolean block = false;
				// Moves onto the token after the elseif token, which decides between a braced
				// block and a single statement.
				pos ++;
				String nextToken_1 = tokenList.get(startPos + pos);
				int token1type = TRNode.getNodeTypeNew(nextToken_1, columnMetaInput);
				if (token1type == 50) {		// If have block
					block = true;
					tokenBufferElseIf.add("{");
					int blockCount = 0;
					while (true) {
						pos++;
						if (tokenList.size() <= (startPos + pos)) {
							String msg = "Incorrect syntax in if statment, block section does not match";				
							throw new DMTransformerException(msg);
						}
						String token = tokenList.get(startPos + pos);
						if(TRNode.getNodeTypeNew(token, columnMetaInput) == 50) {
							tokenBufferElseIf.add("{");
							blockCount++;
						} else if (TRNode.getNodeTypeNew(token, columnMetaInput) == 51) {
							tokenBufferElseIf.add("}");
							blockCount--;
							// The outer closing brace ends the branch, and pos stays on it.
							if (blockCount == -1) {		// done with the block
								break;
							}
						}
						else tokenBufferElseIf.add(token);
					}
		
					TRExpression exprElseIf = new TRExpression();
					exprElseIf.setNewSyntax(true);
					exprElseIf.init(column, tokenBufferElseIf, columnMetaInput, lookupPool, mapVariable);
			        listOfExprElseIf.add(exprElseIf);
			        
		        } else if(token1type == 0) {
			            String msg = "Unknown node type: '" +
			            		nextToken_1 + "' in ELSEIF statement.\n" +
			            		dumpTokens(tokenList, startPos);                
			            throw new DMTransformerException(msg);
			     } else {
			        	block = false;
			        	//---------------------------------------------------------
			    		//
			    		//  get all tokens until the end of the statement
			    		//  Benefit of this is that we can then run this pseudo expression
			    		//  to get the attached block working!
			    		//--------------------------------
			        	pos --;
						boolean hasgoto = false;
						tokenBufferElseIf.add("{");
						while (true) {
							pos++;
							String token = tokenList.get(startPos + pos);
							if(token.equalsIgnoreCase("goto")){
								//---------------------------------------------------------
								//
								//	If statement includes goto as action, then clear other tokens.
								//--------------------------------
								hasgoto = true;
								// Same goto rule as the if section: earlier tokens and the
								// wrapping braces are dropped.
								tokenBufferElseIf.clear();
							}
							if (TRNode.getNodeTypeNew(token, columnMetaInput) == 62) {
								if(!hasgoto){
									tokenBufferElseIf.add(";");
									tokenBufferElseIf.add("}");
								}
								break;
							}
							tokenBufferElseIf.add(token);					
							if (TRNode.getNodeTypeNew(token, columnMetaInput) == 59 || 
								TRNode.getNodeTypeNew(token, columnMetaInput) == 58) {		// If have new statement
								tokenBufferElseIf.remove("{");
								break;
							}					
						}
						
						
						//---------------------------------------------------------
						//
						//  Initialize expression exprElseIf based on token-list tokenBufferElseIf
						//--------------------------------
						TRExpression exprElseIf = new TRExpression();
						exprElseIf.setNewSyntax(true);
						exprElseIf.init(column, tokenBufferElseIf, columnMetaInput, lookupPool, mapVariable);
				        listOfExprElseIf.add(exprElseIf);
			        }
	        } else {
	             // An elseif without parentheses is rejected, and the dump starts at the first
	             // elseif's predecessor, not at this token.
	             String msg = "ELSEIF statement must follow (condition).\n" +
	                     dumpTokens(tokenList, startPos);    
	             throw new DMTransformerException(msg);
	        }
        }

        return pos;
    }    
	
	/**
	 * startPos is the else token's index. Returns the offset, relative to it, of the branch's last
	 * token: the closing '}' or the ';'.
	 */
	private int parseElseSection(List<String> tokenList, int startPos) throws DMTransformerException {
        List<String> tokenBufferElse = new ArrayList<String>();
        int pos = 1;
        boolean block = false;
        
        //---------------------------------------------------------
    	//
        //  Check if else statement is with { or no {
        //--------------------------------
        String nextToken_3 = tokenList.get(startPos + pos);
        int token3type = TRNode.getNodeTypeNew(nextToken_3, columnMetaInput);
        if (token3type == 50) {		// If have block
            block = true;
            tokenBufferElse.add("{");
            int blockCount = 0;
			while (true) {
				pos++;
				if (tokenList.size() <= (startPos + pos)) {
					String msg = "Incorrect syntax in if/else statment, block section does not match";				
					throw new DMTransformerException(msg);
				}
				String token = tokenList.get(startPos + pos);
				if(TRNode.getNodeTypeNew(token, columnMetaInput) == 50) {
					tokenBufferElse.add("{");
					blockCount++;
				} else if (TRNode.getNodeTypeNew(token, columnMetaInput) == 51) {
					tokenBufferElse.add("}");
					blockCount--;
					if (blockCount == -1) {		// done with the block
						break;
					}
				}
				else tokenBufferElse.add(token);
			}

			exprElse = new TRExpression();
			exprElse.setNewSyntax(true);
			exprElse.init(column, tokenBufferElse, columnMetaInput, lookupPool, mapVariable);
			return pos;
        } else if(token3type == 0) {
            String msg = "Unknown node type: '" +
            		nextToken_3 + "' in ELSE statement.\n" +
            		dumpTokens(tokenList, startPos);                
            throw new DMTransformerException(msg);
        } else if (token3type == 52) {
	    	 String msg = "Ambiguous IF statement in ELSE statement. You should probably use ELSEIF statement or add { } in ELSE.\n" +
	                 dumpTokens(tokenList, startPos);                
	    	 throw new DMTransformerException(msg);
        } else {
        	block = false;
        	
    		//---------------------------------------------------------
    		//
    		//  get all tokens until the end of the statement
    		//  Benefit of this is that we can then run this pseudo expression
    		//  to get the attached block working!
    		//--------------------------------
        	pos --;
			boolean hasgoto = false;
			tokenBufferElse.add("{");
			while (true) {
				pos++;
				String token = tokenList.get(startPos + pos);
				if(token.equalsIgnoreCase("goto")){
					//---------------------------------------------------------
					//
					//  If statement includes goto as action, then clear other tokens.
					//--------------------------------
					hasgoto = true;
					// Same goto rule as the if section: the buffer ends as the goto token and its
					// label only.
					tokenBufferElse.clear();
				}
				if (TRNode.getNodeTypeNew(token, columnMetaInput) == 62) {
					if(!hasgoto){
						tokenBufferElse.add(";");
						tokenBufferElse.add("}");
					}
					break;
				}
				tokenBufferElse.add(token);
				if (TRNode.getNodeTypeNew(token, columnMetaInput) == 59 || 
					TRNode.getNodeTypeNew(token, columnMetaInput) == 58) {		// If have new statement
					tokenBufferElse.remove("{");
					break;
				}					
			}
			
			
			//---------------------------------------------------------
			//
			//  Initialize expression exprElse based on token-list tokenBufferElse
			//--------------------------------
			exprElse = new TRExpression();
			exprElse.setNewSyntax(true);
			exprElse.init(column, tokenBufferElse, columnMetaInput, lookupPool, mapVariable);
        }
                
        
        return pos;
    }    
}
