/*
 * Parses and runs a loop made of initial, condition and increment sections plus a body.
 * parseStatement accepts the header packed into the statement token itself, split by
 * parseInlineHeader, or spread over the following tokens, split by parseHeaderTokens. Both paths
 * then read the body as a braced block or as the tokens up to ';'. doExpress runs the initial part
 * once, then repeats test, body and increment until the test is false or the body reports break or
 * return. parseforPrerule separately reads the names declared in an inline initial section.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An FOR statement expression.
 * Code like "FOR(initial;condition;incremental){ CodeExpression }"
 */
public class TRExpressionStatFor extends TRExpression {
	
	

	/**
	 * Built by parseStatement; a null exprInitial or exprIncremental is skipped, and a null
	 * exprLoopTest makes the loop run until the body breaks or returns.
	 */
	protected TRExpression exprInitial = null;
	
	protected TRExpression exprLoopTest = null;
	
	protected TRExpression exprIncremental = null;
	
	/**
	 * Set on every path where parseStatement completes; doExpress calls it without a null check.
	 */
	protected TRExpression exprCodeContent = null;
	
	public TRExpressionStatFor() {
		
		this.setType(ExpressionType.FOR);
		this.setNewSyntax(true);
	}

	
	
	/**
	 * Only stores the context; the sections are built later by parseStatement, which therefore
	 * must run before doExpress.
	 */
	@Override
	public void init(int column, List<String> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String,String>> lookupPool, 
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException 
	{
		
		this.column = column;
		this.arguments = args;
		this.lookupPool = lookupPool;
		this.columnMetaInput = columnMetaInput;
		this.mapVariable = mapVariable;
		
	}
	
	
	
	/**
	 * just parse for statement, this is  inline style.
	 * @param statement the for statement.
	 * @throws DMTransformerException
	 */
	private void parseInlineHeader(String statement) throws DMTransformerException 
	{
		List<String> args = null;
		try {
			args = DMRule.parseRule( statement );
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e);
		}
		// The first two sections each end at a ';' that follows at least one token, and everything
		// after the second such ';' is the increment; a ';' met with an empty buffer is kept as a
		// token instead.
		List<String> tokenBuf = new ArrayList<String>();
		int n = 0;
		for(; n < args.size(); n++ )
		{
			String token = args.get( n );
			if( TRNode.getNodeTypeNew( token, columnMetaInput ) == 62 && tokenBuf.size() > 0 )
			{
				int  nodeType = TRNode.getNodeTypeNew( tokenBuf.get(0), columnMetaInput );
				// An initial section led by a variable definition goes to TRExpressionStatVar so
				// it is parsed as a declaration; anything else becomes a plain expression.
				if( nodeType == 63 )
				{
					exprInitial = new TRExpressionStatVar();
					exprInitial.init(column, tokenBuf, columnMetaInput, lookupPool, mapVariable);
					exprInitial.parseStatement(tokenBuf, 0, tokenBuf.get(0));			}
				else
				{
					exprInitial = new TRExpression();
					exprInitial.setNewSyntax(true);
					exprInitial.init(column, tokenBuf, columnMetaInput, lookupPool, mapVariable);
				}
				tokenBuf.clear();
				break;
			}
			tokenBuf.add( token );
		}
		// Steps past the ';' that ended the previous section.
		n++;
		for(; n < args.size(); n++ )
		{
			String token = args.get( n );
			if( TRNode.getNodeTypeNew( token, columnMetaInput ) == 62 && tokenBuf.size() > 0 )
			{				
				exprLoopTest = new TRExpression();
				exprLoopTest.setNewSyntax(true);
				exprLoopTest.init(column, tokenBuf, columnMetaInput, lookupPool, mapVariable);
				tokenBuf.clear();
				break;
			}
			tokenBuf.add( token );
		}
		n++;
		for(; n < args.size(); n++ )
		{
			String token = args.get( n );
			tokenBuf.add( token );
		}
		if(tokenBuf.size()>0)
		{
			exprIncremental = new TRExpression();
			exprIncremental.setNewSyntax(true);
			exprIncremental.init(column, tokenBuf, columnMetaInput, lookupPool, mapVariable);
			tokenBuf.clear();
		}
	}
	
	/**
	 * if for has block begin with '{'
	 * @param tokenList
	 * @param startPos
	 * @return
	 * @throws DMTransformerException
	 */
	private int parseHeaderTokens(List<String> tokenList, int startPos) throws DMTransformerException 
	{	
		// Any ';' sets bInitial or bLoopTest even when the buffer is empty, but only a ';' after
		// collected tokens closes a section. The third section ends at the next '{', and pos--
		// makes the returned offset point at the token before it. Missing any of the three
		// boundaries is a syntax error, so this path needs a '{' after the header.
		List<String> tokenBuf = new ArrayList<String>();
		int pos = 0;
		boolean bInitial = false;
		boolean bLoopTest = false;
		boolean bIncremental = false;
		for( ; ( startPos + pos ) < tokenList.size(); pos++ )
		{
			String token = tokenList.get( startPos + pos );
			if( TRNode.getNodeTypeNew( token, columnMetaInput ) == 62 )
			{
				bInitial = true;
				if( tokenBuf.size() > 0 )
				{				
					exprInitial = new TRExpression();
					exprInitial.setNewSyntax(true);
					exprInitial.init(column, tokenBuf, columnMetaInput, lookupPool, mapVariable);
					tokenBuf.clear();
					break;
				}
			}
			tokenBuf.add( token );
		}
		pos++;
		for( ; ( startPos + pos ) < tokenList.size(); pos++ )
		{
			String token = tokenList.get( startPos + pos );
			if( TRNode.getNodeTypeNew( token, columnMetaInput ) == 62 )
			{
				bLoopTest = true;
				if( tokenBuf.size() > 0 )
				{				
					exprLoopTest = new TRExpression();
					exprLoopTest.setNewSyntax(true);
					exprLoopTest.init(column, tokenBuf, columnMetaInput, lookupPool, mapVariable);
					tokenBuf.clear();
					break;
				}
			}
			tokenBuf.add( token );
		}
		pos++;
		for( ; ( startPos + pos ) < tokenList.size(); pos++ )
		{
			String token = tokenList.get( startPos + pos );
			if (TRNode.getNodeTypeNew(token, columnMetaInput) == 50 )
			{
				bIncremental = true;
				pos--;
				if( tokenBuf.size() > 0 )
				{				
					exprIncremental = new TRExpression();
					exprIncremental.setNewSyntax(true);
					exprIncremental.init(column, tokenBuf, columnMetaInput, lookupPool, mapVariable);
					tokenBuf.clear();
					break;
				}
			}
			tokenBuf.add( token );
		}
		if( !(bInitial && bLoopTest && bIncremental) )
		{
			String msg = "Incorrect syntax of for loop."; 
			throw new DMTransformerException( msg );
		}

		return pos;
	}
	
	@Override
	public int parseStatement(List<String> tokenList, int startPos, String statement) throws DMTransformerException
	{
		int pos = 0;
		// A statement token longer than three characters holds the whole header; substring(4,
		// length-1) drops the first four characters and the last one, so 'for(i=0;i<3;i++)' yields
		// 'i=0;i<3;i++'.
		if (statement.length() > 3) {
			statement = statement.substring(4,statement.length()-1);
			parseInlineHeader(statement);
		} else {
			int offset = parseHeaderTokens(tokenList, startPos + pos + 1);
			// In token mode the header starts after the for token, and pos ends on the token
			// before the body's '{'.
			pos += offset + 1;
		}
		List<String> tokenBuffer = new ArrayList<String>();
		boolean block = false;
		
			// pos now moves to the first body token: the one after the for token in inline mode,
			// or the '{' in token mode.
			pos++;
			String nextToken3 = tokenList.get(startPos + pos);
			// A braced body is copied with its outer braces. blockCount reaches -1 at the '}'
			// matching the opening one, and pos, returned relative to startPos, points at that '}'
			// so the caller resumes after it; running out of tokens first is an error.
			if( TRNode.getNodeTypeNew( nextToken3, columnMetaInput ) == 50)
			{
				block = true;
				tokenBuffer.add("{");
				int blockCount = 0;
				while (true)
				{
					pos++;
					if (tokenList.size() <= startPos + pos)
					{
						String msg = "Incorrect syntax in for statment, block section does not match"; 
						throw new DMTransformerException( msg );
					}
					String token = tokenList.get(startPos + pos);
					if( TRNode.getNodeTypeNew( token, columnMetaInput ) == 50)
					{
						tokenBuffer.add("{");
						blockCount++;
					}
					else if( TRNode.getNodeTypeNew( token, columnMetaInput )  == 51)
					{
						tokenBuffer.add("}");
						blockCount--;
						if (blockCount == -1)
						{
							exprCodeContent = new TRExpression();
							exprCodeContent.setNewSyntax(true);
							exprCodeContent.init(column, tokenBuffer, columnMetaInput, lookupPool, mapVariable);
							return pos;
						}
					}

					else tokenBuffer.add(token);
				}
			}
			// Without braces, the body is the tokens up to the next ';', and the returned pos
			// points at that ';'.
			pos--;
			block = false;
			while (true)
			{
				pos++;
				String token = tokenList.get(startPos + pos);
				if( TRNode.getNodeTypeNew( token, columnMetaInput )  == 62)
				{
					exprCodeContent = new TRExpression();
					exprCodeContent.setNewSyntax(true);
					exprCodeContent.init(column, tokenBuffer, columnMetaInput, lookupPool, mapVariable);
					break;
				}						
				tokenBuffer.add(token);
			}

		
		return pos;
	}
	
	/* (non-Javadoc)
	 * @see com.lanmeren.dm.transformer.TRExpression#isStatement(int)
	 */
	@Override
	protected boolean isStatement(int t) 
	{
		// True for the type codes the block parser treats as statement keywords or delimiters
		// ('{', '}', ';', variable definition, if, for, while, continue, break, label, goto,
		// return), and for 54.
		if( t ==	50
				|| t ==	51
 				|| t ==	63
				|| t ==	52
				|| t ==	54
				|| t ==	56
				|| t ==	57
				|| t ==	58
				|| t ==	59 
				|| t ==	60
				|| t ==	61 
				|| t ==	62
				|| t ==	99)
			return true;
		else 
			return false;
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
		if( exprInitial != null )
		{
			// Runs once per call, so each doExpress restarts the loop from its initial section.
			exprInitial.doExpress( record );
		}
		
		// Returned if the test fails before any body run has completed.
		TRNode lastNode = new TRNodeString("");
		while (true)
		{
			if( exprLoopTest != null )
			{
				TRNode nodeLoopTest = exprLoopTest.doExpress( record );
				// The test may yield a TRNodeBoolean or an object node wrapping a Boolean; any
				// other result throws, so a non-boolean condition fails at run time, not at parse
				// time.
				if( nodeLoopTest instanceof TRNodeBoolean )
				{
					if( !((TRNodeBoolean)nodeLoopTest).getBoolean() )
						return lastNode;
				}
				else
				{
					if(nodeLoopTest instanceof TRNodeObject && ((TRNodeObject) nodeLoopTest).getValue() instanceof  Boolean){
						String s = nodeLoopTest.getValue().toString();
						if ("false".equalsIgnoreCase(s))
							return lastNode;
					}else{
					String msg = "For loop condition must be boolean value."; 
					throw new DMTransformerException( msg );
					}
				}
			}
			TRNode returnNode = exprCodeContent.doExpress( record );
			// Break and return both end the loop with the body block's preNode (its last non-null
			// statement result) when the body has a blockCode, else with the previous iteration's
			// result.
			if( exprCodeContent.isBreak() )
			{
				if(exprCodeContent.blockCode!=null)
				return exprCodeContent.blockCode.getPreNode();
				else return lastNode;
			}
			if( exprCodeContent.isContinue() ){
				// continue still runs the increment before the next test, and leaves lastNode
				// unchanged.
				if( exprIncremental != null )
				{
					exprIncremental.doExpress( record );
				}
				continue;
			}
			if( exprCodeContent.isReturn() ){
				if(exprCodeContent.blockCode!=null)
					return exprCodeContent.blockCode.getPreNode();
				else return lastNode;
			}
			lastNode = returnNode;
			if( exprIncremental != null )
			{
				exprIncremental.doExpress( record );
			}

		}

	}


	/**
	 * For an inline header, returns the variable names declared in its initial section, passing
	 * the section's tokens including the ';'. Returns null in token mode (a statement of three
	 * characters or fewer), when the first ';' ends a section not led by a variable definition,
	 * including an empty one, or when there is no ';'.
	 */
	public List<String> parseforPrerule( String statement) throws DMTransformerException
	{
		List<String> returnList=null;
		if (statement.length()<=3) return returnList;
		statement=statement.substring(4,statement.length()-1);
		List<String> args = null;
		try {
			args = DMRule.parseRule( statement );
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e);
		}

		List<String> tokenBuf = new ArrayList<String>();
		for(int n = 0 ; n < args.size(); n++ )
		{
			String token = args.get( n );
			if( TRNode.getNodeTypeNew( token, columnMetaInput ) == 62 )
			{
				tokenBuf.add( token );
				if( tokenBuf.size() > 0 )
				{
					int  nodeType = TRNode.getNodeTypeNew( tokenBuf.get(0), columnMetaInput );
					if( nodeType == 63 )
					{
						List<String> statelist = new TRExpressionStatVar().getVariablenameList(tokenBuf, 0, tokenBuf.get(0));
						return statelist;
					}
					else
					{
						break;
					}
				}
			}
			tokenBuf.add( token );
		}
		return returnList;
	}


}
