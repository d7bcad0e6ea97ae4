/*
 * Returns Boolean true when an expression's value, read as text, contains only digits, spaces,
 * dots and minus signs. init requires exactly one argument and builds that expression, and
 * transform evaluates it for each record and scans its characters.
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

public class TRIsdecimal implements ITransformRule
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
        // Exactly one argument is accepted; any other count fails with a localized message naming
        // column+1.
        if (args.length != 1)
        {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "isdecimal", column+1);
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
        // A null value gives false, not an error.
        if (o == null) return new Boolean(false);
        
        String s = o.toString();
        char c;
        // Only the set of characters is checked, not their order or count, so -1.5 and 1-2 both
        // pass while 1e5 fails at the e; an empty string passes because the loop never runs.
        for(int i=0; i<s.length(); i++)
        {
            c = s.charAt(i);
            if ( c<'0' || c>'9') 
               if ((c != ' ') && (c != '.') && (c != '-')) return new Boolean(false);
        }
        return new Boolean(true);       
    }

    public void setSecondPhase(boolean b)
    {
        arg1.setSecondPhase(b);
    }

    /**
     * Aggregation follows the single argument expression.
     */
    public boolean isAggregation() 
    {
        if (arg1.isAggregation()) return true;
        
        return false;
    }
    
    public void uninitialize()
    {
        arg1.uninitialize();
    }
}
