/*
 * Returns Boolean true when an expression's value, read as text, matches a SimpleDateFormat
 * pattern exactly. init builds the value expression, reads the pattern once from the optional
 * second argument or uses HH:mm:ss, and creates the parser. transform parses and re-formats each
 * value and compares the result with the input.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TRIstimeformat implements ITransformRule
{
    private String returntype = "Boolean";
    private TRExpression arg1 = null;
    private TRExpression arg2 = null;
    private String format = null;
    
    private SimpleDateFormat dateFormat = null;
    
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
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "istimeformat", column+1);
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

        if (args.length == 2)    
        {
            arg2 = new TRExpression();
            try
            {
                List<String> argList = DMRule.parseRule((String) args[1]);
                arg2.init(column, argList, inmeta, lookupPool, mapVariable);
                // Evaluated once with a null record; the result becomes the pattern for every
                // later record.
                Object o = arg2.doExpress(null).getValue();
                format = o.toString();
            }
            catch (Exception e)
            {
                throw new DMTransformerException(e.getMessage());
            }
        }
        else
        {
            format = "HH:mm:ss";
        }
        
        // Any pattern that SimpleDateFormat accepts can be used; an invalid pattern makes this
        // constructor throw IllegalArgumentException out of init.
        dateFormat = new SimpleDateFormat(format);
    }

    public Object transform(IDMRecord record) throws DMTransformerException
    {
        Object o = arg1.doExpress(record).getValue();
        // A null value gives false rather than an error.
        if (o == null) return Boolean.FALSE;
        
        String s = o.toString();
        try 
        {
            // The default parser is lenient, so 25:00:00 parses as 01:00:00 of the next day and
            // formats back to 01:00:00, and the mismatch gives false; 9:05:00 formats as 09:05:00
            // and also fails the comparison.
            Date d = dateFormat.parse(s);  
            return dateFormat.format(d).equals(s);
        } 
        catch (Exception e) 
        {
            // Any parse failure or other exception becomes false.
            return Boolean.FALSE;
        }
    }

    public void setSecondPhase(boolean b)
    {
        arg1.setSecondPhase(b);
    }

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
