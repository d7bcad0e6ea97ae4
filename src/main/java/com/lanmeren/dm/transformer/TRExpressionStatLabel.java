/*
 * Turns a single label token into a TRNodeStatementLabel during parsing and hands that node back
 * on every evaluation. parseStatement must run before getLabelname or doExpress, because it is the
 * only place node is set; until then doExpress returns null.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.List;
import java.util.Map;

public class TRExpressionStatLabel extends TRExpression {
    private TRNode node = null;
    public TRExpressionStatLabel() {
        setType(TRExpression.ExpressionType.LABEL);
        bIsBlock = true;
        setNewSyntax(true);
    }

    @Override
    public void init(int column, List<String> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> pool) throws DMTransformerException {
        this.column = column;
        arguments = args;
        this.lookupPool = lookupPool;
        this.columnMetaInput = columnMetaInput;
        this.mapVariable = pool;
    }

    /**
     * Parse Structure:
     *      token 1 is  @startlabel
     */
    @Override
    public int parseStatement(List<String> tokenList, int startPos, String statement) throws DMTransformerException {

        int pos = 1;// this node has only one token.


        // The label is the statement keyword itself, so no token is read from tokenList.
        String nextToken = statement;

        if (TRNode.getNodeTypeNew(nextToken, columnMetaInput) == 50) {		// If have block
        	String msg = "Incorrect syntax : can not contain block section in LABEL statment.";				
        	throw new DMTransformerException(msg);
        	
        }else{
        	StringBuilder sb = new StringBuilder();

        	int nodeType = TRNode.getNodeTypeNew(nextToken, columnMetaInput);
        	// Only a token classified as node type 60 is accepted as a label; any other type, such
        	// as a plain name or keyword, is rejected.
        	if (nodeType != 60){
        		String msg = "Incorrect syntax : please specifify correct LABEL name, does not support name same as key word , for example:  if, else, for .";				
        		throw new DMTransformerException(msg);
        	}
        }
        
        //---------------------------------------------------------
        //
        //  define the label name
        //--------------------------------
        node = new TRNodeStatementLabel();
        node.init(column, nextToken, columnMetaInput, lookupPool, mapVariable);
        // Returning 0 tells the caller that no tokens beyond the statement token were consumed,
        // unlike GOTO, which consumes its name and ';'.
        return 0;
    }    
    
    //-------------------------------------------------------------------
    // Access
    //----------------------------
    public String getLabelname(){
    	return  ((TRNodeStatementLabel)node).getLabelname();
    }
    
    @Override
    public TRNode doExpress(IDMRecord record) throws DMTransformerException  {
    	// The record is not read; the label node is returned as stored.
    	return this.node;
    }


}
