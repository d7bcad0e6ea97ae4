/*
 * Looks up a String value in a named joiner. The first argument names the joiner, the second gives
 * the key, the third the column to return, and the optional fourth a default. init resolves the
 * joiner once from DMWrapper.JoinerPool by its upper-cased name and builds the three or four
 * expressions. transform evaluates them for each record, checks that the column exists and asks
 * the joiner for the value. A missing value yields the default when four arguments were given,
 * otherwise null.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.joiner.JoinerTransformer;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRJoin implements ITransformRule 
{
    private String returntype = "String";
    /**
     * Joiner name with its quotes removed, upper-cased before the pool lookup.
     */
    private String join_refname = "";
    
    /**
     * True only when a fourth argument was given; it decides whether arg4 is evaluated and whether
     * a miss returns default_value.
     */
    private boolean default_flag = false;
    private String default_value = "";
    
    private TRExpression arg2 = null;
    private TRExpression arg3 = null;
    private TRExpression arg4 = null;
    
    private int column = 0;
    
    /**
     * Joiner resolved in init; transform calls it for every record.
     */
    private JoinerTransformer joinTransfomer = null;
	
    public String getReturnType()
    {
        return returntype;
    }
    
    public void init(int column, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
    {
        this.column = column;
        // Three or four arguments: joiner name, key, column and an optional default.
        if (args.length < 3 || args.length > 4)
        {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "join", column+1);
            throw new DMTransformerException(msg);
        }
        
        // The joiner name is taken as a literal rather than parsed as an expression, so it must
        // arrive as a String.
        if (args[0] instanceof String)
        {
            String s1 = DMRule.removeQuote(args[0].toString());
            join_refname = s1.toUpperCase();
            
            // A fresh instance resolves the joiner here, so an unknown name stops init with an
            // error instead of failing later in transform.
            if (joinTransfomer == null)
            {
                joinTransfomer = DMWrapper.JoinerPool.get(join_refname.toUpperCase());
                
                if (joinTransfomer == null)
                {
                    String msg = "Transform rule 'join' init exception: could not find the joiner reference name '" + join_refname + "'";
                    throw new DMTransformerException(msg);
                }
            }
        }
        else
        {
            throw new DMTransformerException("Transform rule 'join' init exception: argument 1 type is not String");
        }
        
        arg2 = new TRExpression();
        try
        {
            List<String> argList = DMRule.parseRule((String) args[1]);
            arg2.init(column, argList, meta, lookupPool, mapVariable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new DMTransformerException(e.getMessage());
        }
        
        arg3 = new TRExpression();
        try
        {
            List<String> argList = DMRule.parseRule((String) args[2]);
            arg3.init(column, argList, meta, lookupPool, mapVariable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new DMTransformerException(e.getMessage());
        }
        
        if (args.length == 4)
        {
            default_flag = true;
            arg4 = new TRExpression();
            try
            {
                List<String> argList = DMRule.parseRule((String) args[3]);
                arg4.init(column, argList, meta, lookupPool, mapVariable);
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
        Object o2 = arg2.doExpress(record).getValue();
        Object o3 = arg3.doExpress(record).getValue();
        
        // The column name comes from an expression, so it is checked for each record; an unknown
        // column is an error, not a miss.
        if (! joinTransfomer.isColumnExisting(o3.toString()))
        {
            String msg = "The return column '" + o3.toString() + "' is not in joiner plugin";
            throw new DMTransformerException(msg);
        }
        
        // default_value is overwritten per record, and a null default is kept as null.
        // This field makes the instance unsafe to share across threads.
        if (default_flag)
        {
            Object o4 = arg4.doExpress(record).getValue();
            default_value = (o4 == null) ? null : o4.toString();
        }
            
        String _key = o2.toString();
        String _column = o3.toString();
        // For example, key 1001 and column NAME return whatever the joiner holds for that pair; if
        // it holds nothing, the default from arg4 is returned when present, and null otherwise.
        String _value = joinTransfomer.findValue(_key, _column);
        
        if (_value != null) return _value;
        else if (default_flag) return default_value;
        else return null;
    }
    
    /**
     * arg2 and arg3 are always set after a successful init; the null checks also cover arg4, which
     * exists only with four arguments.
     */
    public void setSecondPhase(boolean b)
    {
        if (arg2 != null) arg2.setSecondPhase(b);
        if (arg3 != null) arg3.setSecondPhase(b);
        if (arg4 != null) arg4.setSecondPhase(b);
    }
    
    public boolean isAggregation()
    {
        if ((arg2 != null) && arg2.isAggregation()) return true;
        if ((arg3 != null) && arg3.isAggregation()) return true;
        if ((arg4 != null) && arg4.isAggregation()) return true;
        return false;
    }
    
    public void uninitialize()
    {
        if (arg2 != null) arg2.uninitialize();
        if (arg3 != null) arg3.uninitialize();
        if (arg4 != null) arg4.uninitialize();
    }
}
