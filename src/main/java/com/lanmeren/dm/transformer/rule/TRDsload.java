/*
 * Rule that evaluates key expressions for each record and passes their values to a named joiner's
 * dsLoad, returning the integer dsLoad gives back. init must run before transform. It checks that
 * argument 1 is a string, compiles every later argument into a TRExpression, and resolves the
 * joiner by upper-cased name from DMWrapper.JoinerPool. transform keeps argument order, so keys[i]
 * is the value of argument i+1. The rule never aggregates and ignores the second-phase flag.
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

/**
 * Call joiner transformer dsLoad with the evaluated key expressions
 */
public class TRDsload implements ITransformRule
{
    private String returntype = "String";
    private String join_refname = "";
    /**
     * One expression per argument after the joiner name; null when the rule has a single argument.
     */
    private TRExpression[] vars = null;
    private int column = 0;

    /**
     * Set in init and used by every transform call without a null check.
     */
    private JoinerTransformer joinTransfomer = null;

    public String getReturnType()
    {
        return returntype;
    }

    /**
     * Initial joiner reference
     * 
     * @param args
     */
    public void init(int col, Object[] args, List<DMMetaColumn> meta,
        Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
    {
        column = col;
        // The joiner name is required; the reported column is one-based, so col 2 shows as 3.
        if (args.length < 1)
        {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "getdatastore",
                Integer.valueOf(column + 1));
            throw new DMTransformerException(msg);
        }
        if (!(args[0] instanceof String))
            throw new DMTransformerException("Transform rule 'getdatastore' init exception: argument 1 type is not String");

        if (args.length >= 2)
        {
            // For args {"J", "k1"} the array has one slot holding the expression parsed from "k1".
            vars = new TRExpression[args.length - 1];
            for (int i = 0; i < (args.length - 1); i++)
            {
                vars[i] = new TRExpression();
                try
                {
                    List<String> localArgs = DMRule.parseRule((String) args[i + 1]);
                    vars[i].init(column, localArgs, meta, lookupPool, mapVariable);
                }
                catch (Exception e)
                {
                    // Parse and init failures are rethrown with only their message so the rule
                    // keeps a single exception type.
                    e.printStackTrace();
                    throw new DMTransformerException(e.getMessage());
                }
            }
        }
        String arg1 = DMRule.removeQuote(args[0].toString());
        join_refname = arg1.toUpperCase();
        // Lookup happens only while no joiner is held, so a second init on the same instance keeps
        // the first joiner.
        if (joinTransfomer == null)
        {
            joinTransfomer = DMWrapper.JoinerPool.get(join_refname.toUpperCase());
            if (joinTransfomer == null)
            {
                String msg = "Transform rule 'dsload' init exception: could not find the joiner reference name '"
                    + join_refname + "'";
                throw new DMTransformerException(msg);
            }
        }
    }

    /**
     * Evaluate the key expressions and pass them to the joiner's dsLoad
     * 
     * @param record
     */
    public Object transform(IDMRecord record) throws DMTransformerException
    {
        Object[] keys = null;
        // With no key expressions, keys stays null and dsLoad is called with null.
        if (vars != null)
        {
            keys = new Object[vars.length];
            for (int i = 0; i < vars.length; i++)
            {
                keys[i] = vars[i].doExpress(record).getValue();
            }
        }
        int value = joinTransfomer.dsLoad(keys);
        return new Integer(value);
    }

    public void setSecondPhase(boolean b)
    {
    }

    public boolean isAggregation()
    {
        return false;
    }

    public void uninitialize()
    {
        if (vars == null)
            return;
        for (TRExpression exp : vars)
        {
            exp.uninitialize();
        }
    }
}
