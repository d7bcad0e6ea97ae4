/*
 * Rule that rewrites a date value with FixDate.fixDate into a target format, given by an optional
 * second expression and defaulting to yyyy-MM-dd. init compiles one or two argument expressions.
 * transform evaluates the first and returns null for a null value. Otherwise it evaluates the
 * format expression when present and calls fixDate with the value's string form. The format lives
 * in a field reused across calls, and second-phase and aggregation settings reach both
 * expressions.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.FixDate;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

/**
 * Fix date input into the given format, yyyy-MM-dd when no format is given
 */
public class TRFixDate implements ITransformRule
{
    private String returntype = "String";
    private TRExpression arg1 = null;
    private TRExpression arg2 = null;
    /**
     * Set to yyyy-MM-dd at init when only one argument is given; with two arguments it is
     * overwritten on each transform by the evaluated format expression.
     */
    private String format = null;
    private int column = 0;
    /**
     * One FixDate per rule instance, reused for every record.
     */
    private FixDate fixDate = new FixDate();

    public String getReturnType()
    {
        return returntype;
    }

    public void init(int col, Object[] args, List<DMMetaColumn> inmeta,
        Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
    {
        column = col;
        // Accepts one or two arguments; zero or three fail with a one-based column number in the
        // message.
        if (!(args.length >= 1 && args.length <= 2))
        {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "isdateformat",
                Integer.valueOf(column + 1));
            throw new DMTransformerException(msg);
        }

        arg1 = new TRExpression();
        try
        {
            List<String> localArgs = DMRule.parseRule((String) args[0]);
            arg1.init(column, localArgs, inmeta, lookupPool, mapVariable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new DMTransformerException(e.getMessage());
        }
        // A second argument is an expression, so the format can be computed per record rather than
        // fixed.
        if (args.length == 2)
        {
            arg2 = new TRExpression();
            try
            {
                List<String> localArgs = DMRule.parseRule((String) args[1]);
                arg2.init(column, localArgs, inmeta, lookupPool, mapVariable);
            }
            catch (Exception e)
            {
                throw new DMTransformerException(e.getMessage());
            }
        }
        else
            format = "yyyy-MM-dd";
    }

    public Object transform(IDMRecord record) throws DMTransformerException
    {
        Object obj = arg1.doExpress(record).getValue();
        // A null input returns null before the format expression is evaluated.
        if (obj == null)
            return null;
        
        if (arg2 != null)
        {
            Object obj2 = arg2.doExpress(record).getValue();
            format = obj2.toString();
        }
        // For input "2023/1/5" with no second argument, the value is passed to fixDate together
        // with "yyyy-MM-dd".
        String newDate = fixDate.fixDate(obj.toString(), format);
        return newDate;
    }

    public void setSecondPhase(boolean b)
    {
        if (arg1 != null)
            arg1.setSecondPhase(b);
        if (arg2 != null)
            arg2.setSecondPhase(b);
    }

    public boolean isAggregation()
    {
        // Aggregation if either expression aggregates; a missing arg2 counts as not aggregating.
        if (arg1 != null)
            if (arg1.isAggregation())
                return true;
        if (arg2 != null)
            if (arg2.isAggregation())
                return true;
        return false;
    }

    public void uninitialize()
    {
        if (arg1 != null)
            arg1.uninitialize();
        if (arg2 != null)
            arg2.uninitialize();
    }
}
