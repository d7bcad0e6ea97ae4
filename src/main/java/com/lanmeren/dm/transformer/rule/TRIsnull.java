/*
 * Returns Boolean true when a value is null or, as a trimmed String, equals a comparison value.
 * init builds the value expression from the first argument and the comparison expression from the
 * optional second one, falling back to the quoted literal '' when only one argument is given.
 * transform evaluates both expressions for each record, and a non-null value that is not a String
 * gives false.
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

public class TRIsnull implements ITransformRule 
{
    private String returntype = "Boolean";
    private TRExpression arg1 = null;
    private TRExpression arg2 = null;
    
    private int column = 0;
    
    public String getReturnType()
    {
        return returntype;
    }
    
    public void init(int column, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
    {
        this.column = column;
        if (args.length < 1 || args.length > 2)
        {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "isnull", column+1);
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
        
        // arg2 is set in both branches, so after init transform can call it without a null check.
        if (args.length == 2)
        {
            arg2 = new TRExpression();
            try
            {
                List<String> argList = DMRule.parseRule((String) args[1]);
                arg2.init(column, argList, inmeta, lookupPool, mapVariable);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new DMTransformerException(e.getMessage());
            }
        }
        else
        {
            arg2 = new TRExpression();
            try
            {
                List<String> argList = DMRule.parseRule("''");
                arg2.init(column, argList, inmeta, lookupPool, mapVariable);
                
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new DMTransformerException(e.getMessage());
            }
        }
    }
    
    public Object transform(IDMRecord record) throws DMTransformerException 
    {
        Object o1 = arg1.doExpress(record).getValue();
        // Both expressions are evaluated before the null test, so arg2 runs for every record even
        // when its result is not needed.
        Object o2 = arg2.doExpress(record).getValue();
        
        // A null value matches whatever the comparison value is.
        if (o1 == null) return new Boolean(true);
        
        if (o1 instanceof String)
        {
            // Only the tested value is trimmed: the value "  N/A " against the comparison N/A
            // gives true, but a comparison value with leading or trailing spaces can never equal a
            // trimmed value.
            String s1 = ((String)o1).trim();
            String s2 = (String)o2;
            
            // A null comparison value never matches a non-null String.
            if (s2 == null ) return new Boolean(false);
            if (s1.equals(s2)) return new Boolean(true);
            
            return new Boolean(false);
        }
        
        return new Boolean(false);
    }

    /**
     * Both expressions receive the phase flag, and the rule aggregates if either of them does.
     */
    public void setSecondPhase(boolean b) 
    {
        arg1.setSecondPhase(b);
        if (arg2 != null) arg2.setSecondPhase(b);
    }

    public boolean isAggregation() 
    {
        if (arg1.isAggregation()) return true;
        if ((arg2 != null) && arg2.isAggregation()) return true;
        
        return false;
    }
    
    public void uninitialize()
    {
        arg1.uninitialize();
        if (arg2 != null) arg2.uninitialize();
    }

}
