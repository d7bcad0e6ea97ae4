/*
 * Rule that copies the data store held by one joiner into the table store of another joiner
 * through dsInsert, returning the count dsInsert reports. init resolves both joiners by
 * upper-cased reference name from DMWrapper.JoinerPool. Argument 1 names the joiner that receives
 * the rows, and argument 2 names the joiner whose getDataStore supplies them. An optional table
 * expression, compiled at init, is evaluated per record in transform, and its string form is
 * passed as the table argument. Without that expression an empty string is passed instead.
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

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Call table joiner transformer dsInsert method in order to insert an
 * runtime's data store to join table store.
 */
public class TRDsinsert implements ITransformRule
{
    private String returntype = "String";
    private String join_refname = "";
    private String ds_refname = "";
    private TRExpression[] vars = null;
    /**
     * Compiled from the last argument when more than two are given; null means dsInsert is called
     * with an empty table name.
     */
    private TRExpression table_value = null;
    private int column = 0;

    /**
     * Target of dsInsert, named by argument 1.
     */
    private JoinerTransformer joinInsertTransformer = null;
    /**
     * Source joiner named by argument 2; its getDataStore supplies the rows to insert.
     */
    private JoinerTransformer joinDataStoreTransformer = null;

    public String getReturnType()
    {
        return this.returntype;
    }

    /**
     * Initial joiner reference, data store reference and an optional table
     * expression given as last argument.
     * 
     * @param args
     */
    public void init(int col, Object[] args, List<DMMetaColumn> meta,
        Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
    {
        column = col;
        // Both reference names are required; with fewer than two arguments the message carries the
        // one-based column number.
        if (args.length < 2)
        {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "dsinsert",
                Integer.valueOf(column + 1));
            throw new DMTransformerException(msg);
        }
        if (!(args[0] instanceof String))
            throw new DMTransformerException("Transform rule 'dsinsert' init exception: argument 1 type is not String");

        if (!(args[1] instanceof String))
            throw new DMTransformerException("Transform rule 'dsinsert' init exception: argument 2 type is not String");

        // With exactly two arguments there is no table expression. Otherwise only args[length-1]
        // is parsed, so for {"T", "D", "x", "y"} the expression comes from "y".
        if (args.length == 2)
            table_value = null;
        else
        {
            table_value = new TRExpression();
            try
            {
                List<String> localArgs = DMRule.parseRule((String) args[args.length - 1]);
                table_value.init(column, localArgs, meta, lookupPool, mapVariable);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new DMTransformerException(e.getMessage());
            }
        }
        String arg1 = DMRule.removeQuote(args[0].toString());
        join_refname = arg1.toUpperCase();
        // The pool is consulted only while the field is unset, so a repeated init on the same
        // instance keeps the first joiner found.
        if (joinInsertTransformer == null)
        {
            joinInsertTransformer = DMWrapper.JoinerPool.get(join_refname.toUpperCase());
            if (joinInsertTransformer == null)
            {
                String msg = "Transform rule 'dsinsert' init exception: could not find the joiner reference name '"
                    + join_refname + "'";
                throw new DMTransformerException(msg);
            }
        }

        // The second name goes through the same quote removal and upper-casing as the first before
        // the pool lookup.
        String arg2 = DMRule.removeQuote(args[1].toString());
        ds_refname = arg2.toUpperCase();
        if (joinDataStoreTransformer == null)
        {
            joinDataStoreTransformer = DMWrapper.JoinerPool.get(ds_refname.toUpperCase());
            if (joinDataStoreTransformer == null)
            {
                String msg = "Transform rule 'joininsert' init exception: could not find the joiner reference name '"
                    + ds_refname + "'";
                throw new DMTransformerException(msg);
            }
        }
    }

    /**
     * Insert the referenced data store into the joiner table store and return
     * the count from dsInsert.
     * 
     * @param record
     */
    public Object transform(IDMRecord record) throws DMTransformerException
    {
        // The source store is fetched on every call, so each record inserts whatever the source
        // joiner holds at that moment.
        Collection<Map<String, String>> ds = joinDataStoreTransformer.getDataStore();

        int count = 0;
        if (table_value == null)
            count = joinInsertTransformer.dsInsert("", ds);
        else
        {
            // Evaluated per record, so the target table name can change from one record to the
            // next; its toString is what dsInsert receives.
            Object tvalue = table_value.doExpress(record).getValue();
            count = joinInsertTransformer.dsInsert(tvalue.toString(), ds);
        }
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
        // The table expression is released first; the loop over vars runs only when vars is
        // non-null.
        if (table_value != null)
            table_value.uninitialize();
        if (vars == null)
            return;
        for (TRExpression exp : vars)
        {
            exp.uninitialize();
        }
    }
}
