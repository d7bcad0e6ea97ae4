/*
 * Implements a one-argument "floor" transform rule. init must run first: it requires exactly one
 * argument, parses that argument's text with DMRule.parseRule into a TRExpression, and wraps any
 * failure in DMTransformerException. transform evaluates that expression against each record and
 * reduces the value to a whole number, rounding doubles down. setSecondPhase, isAggregation and
 * uninitialize all forward to the same expression, so they depend on init having set arg1.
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

/**
 * Return the floor of double input field
 */
public class TRFloor implements ITransformRule
{
    private String rulename = "floor";
    /**
     * Results are Long, or null when parsing yields neither Long nor Double.
     */
    private String returntype = "Long";
    private TRExpression arg1 = null;
    /**
     * Zero-based output column index; messages report column + 1, so column 0 appears as 1.
     */
    private int column = 0;

    public String getReturnType()
    {
        return returntype;
    }

    public void init(int col, Object[] args, List<DMMetaColumn> meta,
        Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
    {
        column = col;
        // Any count other than one, including zero, is rejected before an expression is built.
        if (args.length != 1)
        {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", rulename,
                Integer.valueOf(column + 1));
            throw new DMTransformerException(msg);
        }

        arg1 = new TRExpression();
        try
        {
            List<String> localArgs = DMRule.parseRule((String) args[0]);
            arg1.init(column, localArgs, meta, lookupPool, mapVariable);
        }
        catch (Exception e)
        {
            // The trace is printed, and only the message text is carried into the new exception,
            // not the cause.
            e.printStackTrace();
            throw new DMTransformerException(e.getMessage());
        }
    }

    public Object transform(IDMRecord record) throws DMTransformerException
    {
        Object obj = arg1.doExpress(record).getValue();
        // Null and the empty string both give 0 instead of an error.
        if (obj == null)
            return new Long(0L);

        // Long values pass through unchanged.
        if (obj instanceof Long)
            return obj;

        if (obj instanceof Double)
            return new Double(Math.floor(((Double) obj).doubleValue())).longValue();

        if (obj instanceof String)
        {
            String v = (String) obj;
            if (v.equals(""))
                return new Long(0L);

            // Only strings starting with a number are parsed; all other strings and types throw
            // the same runtime error.
            if (DMRule.isStartWithNumber(v))
            {
                Object vn = DMRule.parseNumber(v);
                // A null here means the text begins like a number but parseNumber could not turn
                // it into one.
                if (vn != null)
                {
                    if (vn instanceof Long)
                        return vn;

                    if (vn instanceof Double)
                        return new Double(Math.floor(((Double) vn).doubleValue())).longValue();

                    // A parsed value that is neither Long nor Double gives null, not an error.
                    return null;
                }
                else
                {
                    String msg = Messages.getString("Error.Transform.RuleRuntime", rulename,
                        Integer.valueOf(column + 1), "the argument is not number and cannot be parsed");
                    throw new DMTransformerException(msg);
                }
            }
            else
            {
                String msg = Messages.getString("Error.Transform.RuleRuntime", rulename,
                        Integer.valueOf(column + 1), "the argument is not number and cannot be parsed");
                throw new DMTransformerException(msg);
            }
        }
        else
        {
            String msg = Messages.getString("Error.Transform.RuleRuntime", rulename,
                    Integer.valueOf(column + 1), "the argument is not number and cannot be parsed");
            throw new DMTransformerException(msg);
        }
    }

    public void setSecondPhase(boolean b)
    {
        arg1.setSecondPhase(b);
    }

    /**
     * The rule counts as an aggregation exactly when its wrapped expression does.
     */
    public boolean isAggregation()
    {
        if (arg1.isAggregation())
            return true;
        return false;
    }

    public void uninitialize()
    {
        arg1.uninitialize();
    }
}
