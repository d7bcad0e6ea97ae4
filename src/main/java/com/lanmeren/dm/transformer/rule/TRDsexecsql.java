/*
 * Rule that evaluates a list of key expressions against each record and hands their values to a
 * named joiner's dsExecSQL, returning the count that call reports. init must run before transform.
 * It checks that argument 1 is a string, compiles every later argument into a TRExpression, and
 * resolves the joiner by its upper-cased reference name from DMWrapper.JoinerPool. transform
 * evaluates the expressions in argument order, so keys[i] always comes from argument i+1. The rule
 * never aggregates and ignores the second-phase flag.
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
 * Call table joiner transformer execute sQL query in order to construct a new
 * table store.
 */
public class TRDsexecsql implements ITransformRule
{
    private String returntype = "String";
    private String join_refname = "";
    /**
     * One compiled expression per argument after the first; it stays null when only the joiner
     * name is given.
     */
    private TRExpression[] vars = null;
    private int column = 0;

    /**
     * Resolved in init; transform calls it without a null check, so init must have succeeded
     * first.
     */
    private JoinerTransformer joinTransformer = null;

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
        // The joiner name is mandatory. The message carries a one-based column number, so col 0 is
        // reported as column 1.
        if (args.length < 1)
        {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "dsexecsql",
                Integer.valueOf(column + 1));
            throw new DMTransformerException(msg);
        }
        if (!(args[0] instanceof String))
            throw new DMTransformerException("Transform rule 'dsexecsql' init exception: argument 1 type is not String");

        if (args.length >= 2)
        {
            // For args {"J", "a", "b"} this builds two expressions, parsed from "a" and "b", while
            // "J" is kept as the joiner name.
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
                    // Any parse or init failure is rethrown with only its message, so callers
                    // always see DMTransformerException.
                    e.printStackTrace();
                    throw new DMTransformerException(e.getMessage());
                }
            }
        }
        String arg1 = DMRule.removeQuote(args[0].toString());
        join_refname = arg1.toUpperCase();
        // The pool is consulted only while no joiner is held, so running init again on the same
        // instance keeps the first joiner found.
        if (joinTransformer == null)
        {
            joinTransformer = DMWrapper.JoinerPool.get(join_refname.toUpperCase());
            if (joinTransformer == null)
            {
                String msg = "Transform rule 'dsexecsql' init exception: could not find the joiner reference name '"
                    + join_refname + "'";
                throw new DMTransformerException(msg);
            }
        }
    }

    public Object transform(IDMRecord record) throws DMTransformerException
    {
        int count = 0;
        Object[] keys = null;
        // Without key expressions keys stays null, and null is what dsExecSQL receives.
        if (vars != null)
        {
            keys = new Object[vars.length];
            for (int i = 0; i < vars.length; i++)
            {
                keys[i] = vars[i].doExpress(record).getValue();
            }
        }
        count = joinTransformer.dsExecSQL(keys);
        return new Integer(count);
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
