package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses "goto <label> ;" into arguments [keyword, label, ";"] and runs through a
 * TRNodeStatementGoto built from the label name.
 */
public class TRExpressionStatGoto extends TRExpression {
    TRNode node = null;
    
    public TRExpressionStatGoto(){
        setType(ExpressionType.GOTO);
        setNewSyntax(true);
    }
    
    @Override
    public void init(int column, List<String> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> pool) throws DMTransformerException {
        this.column = column;
        this.columnMetaInput = columnMetaInput;
        // The args parameter is ignored. arguments starts empty and parseStatement fills it in
        // order.
        arguments = new ArrayList<String>();
        this.mapVariable = pool;
    }
    
    /**
     * Structure (take next name..)
     *      get next string as label name
     */
    @Override
    public int parseStatement(List<String> tokenList, int startPos, String statement) throws DMTransformerException {

       
    	//---------------------------------------------------------
    	//
        //  Step 1: copy the statement keyword as args.get(0)
        //--------------------------------
    	arguments.add(statement);
    	
        //---------------------------------------------------------
    	//
        //  Step 2: get next statements
        //          check to verify if next statement is ;
        //          create node based on actual label name
        //--------------------------------
    	int pos = 1;
    	boolean block = false;
		// Reads the token right after the goto keyword. If the keyword is the last token, this get
		// throws IndexOutOfBoundsException.
		String nextToken = tokenList.get(startPos + pos);
    	if (TRNode.getNodeTypeNew(nextToken, columnMetaInput) == 50) {		// If have block
    		String msg = "Incorrect syntax : can not contain block section in GOTO statment.";				
    		throw new DMTransformerException(msg);
    	}else{
    		
			StringBuilder sb = new StringBuilder();

    		//---------------------------------------------------------
    		//
    		//  The label name must be a single plain token followed by ;
    		//
    		//--------------------------------
    		int nodeType = TRNode.getNodeTypeNew(nextToken, columnMetaInput);
    		// A plain word gives type 0 here. Any other type means the label name collides with a
    		// keyword or other syntax.
    		if (nodeType != 0){
    			String msg = "Incorrect syntax : please specifify correct label name, does not support name same as key word , for example:  if, else, for .";				
    			throw new DMTransformerException(msg);
    		}
    		arguments.add(nextToken);
        	pos++;
    		
    		String nextToken_2 = tokenList.get(startPos + pos);
    		nodeType = TRNode.getNodeTypeNew(nextToken_2, columnMetaInput);
    		// Only type 62, the ';' terminator, may follow the name, so a two-word label such as
    		// "goto a b;" fails here.
    		if (nodeType != 62){
    			String msg = "Incorrect syntax : please specifify correct label name, the label name over than one word or GOTO statement does not end in ';' .";				
    			throw new DMTransformerException(msg);
    		}
    		
    		arguments.add(";");
    		
    	}
		//---------------------------------------------------------
		//
		//  Step 3: create node, based on the label name
		//--------------------------------


    	// Initial goto node.
    	node=new TRNodeStatementGoto();    	
    	// nextToken still holds the label name, not the ';' read into nextToken_2.
    	node.init(column, nextToken, columnMetaInput, lookupPool, mapVariable);
        // Three tokens are consumed (keyword, name, ';'); pos is 2, the offset of the ';', so the
        // caller's n++ moves past it.
        return pos;
    }

    @Override
    public TRNode doExpress(IDMRecord record) throws DMTransformerException  {
    		// parseStatement must run first. Until then node is null.
    		return this.node.oper(stackCopy, record);
    }
}
