/*
 * Returns Boolean true when an expression's value is null or is a String holding only whitespace.
 * init requires exactly one argument and builds the expression that transform evaluates for each
 * record.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRIsempty implements ITransformRule
{
    private String returntype = "Boolean";
    private TRExpression arg1 = null;
    private int column = 0;
    
    public String getReturnType()
    {
        return returntype;
    }
    
    public void init(int column, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
    {
        this.column = column;
        // Exactly one argument is accepted; otherwise init fails with a message naming column+1.
        if (args.length != 1)
        {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "isempty", column+1);
            throw new DMTransformerException(msg);
        }
        
        arg1 = new TRExpression();
        try
        {
            List<String> argList = DMRule.parseRule((String) args[0]);
            arg1.init(column, argList, inmeta, lookupPool, mapVariable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new DMTransformerException(e.getMessage());
        }
    }
    
    public Object transform(IDMRecord record) throws DMTransformerException
    {
        Object o = arg1.doExpress(record).getValue();
        // A null value counts as empty.
        if (o == null) return new Boolean(true);
        
        // Only String values are trimmed and tested: "   " gives true, while an Integer 0 or any
        // other non-String value gives false, even if its text would be blank.
        if (o instanceof String)
        {
            String s1 = ((String)o).trim();
            if (s1.equals("")) return new Boolean(true);
            
            return new Boolean(false);
        }
        
        return new Boolean(false);
    }

    /**
     * Phase and aggregation state come only from the argument expression.
     */
    public void setSecondPhase(boolean b)
    {
        arg1.setSecondPhase(b);
    }

    public boolean isAggregation() 
    {
        if (arg1.isAggregation()) return true;
        
        return false;
    }
    
    /**
     * Passes the teardown on to the argument expression.
     */
    public void uninitialize()
    {
        arg1.uninitialize();
    }
}
