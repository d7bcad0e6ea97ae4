/*
 * Wraps an arbitrary value as an expression node. Operators read the value through getValue, test
 * its type with isString, isLong, isDouble or isByteArray, and turn string text into numbers with
 * parseToLong and parseToDouble. bKeepNull only changes how a null value prints.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeObject extends TRNode 
{
    protected Object value = null;
    // when set, a null value prints as "null" instead of ""
    protected boolean bKeepNull =false;

    public TRNodeObject()
    {
        super();
        nodeType = 7;
    }

    public TRNodeObject(boolean b)
    {
        super();
        nodeType = 7;
        bKeepNull = b;
    }


    public TRNodeObject(Object o)
    {
        super();
        nodeType = 7;
        value = o;
    }
    public TRNodeObject(Object o,boolean b)
    {
        super();
        nodeType = 7;
        value = o;
        bKeepNull = b;
    }

    @Override
    public void init(String expression) throws DMTransformerException
    {
        // Stores the expression text itself as the value, so a node built this way reports
        // isString as true.
        value = new String(expression);
    }

    @Override
    public void init(int _column,String _expression,List<DMMetaColumn> columnMetaInput,Map<String,Map<String,String>> lookupPool,Map<String,TRNodeObject> mapVariable) throws DMTransformerException
    {
    }


    @Override
    public TRNode oper(Deque<Object> stack,IDMRecord record) throws DMTransformerException
    {
        // Evaluation returns a fresh node that shares the same value reference. The copy is built
        // without bKeepNull, so it prints a null value as "" whatever this node's flag is.
        return new TRNodeObject(this.value);
    }

    @Override
    public Object getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        if(value == null)
        {
            if(bKeepNull)
                return "null";
            else
                return "";
        }
        else
        {
            return value.toString();
        }
    }

    @Override
    public Long parseToLong()
    {
        // The cast needs a String value, and the arithmetic operators call these methods only
        // after isString is true. Text that is not a number throws NumberFormatException, which
        // those operators use to fall back from long to double.
        return Long.parseLong((String)value);
    }

    @Override
    public Double parseToDouble()
    {
        return Double.parseDouble((String)value);
    }

    @Override
    public boolean isString()
    {
        return (value instanceof String);
    }

    @Override
    public boolean isDouble()
    {
        return (value instanceof Double);
    }

    @Override
    public boolean isLong()
    {
        return (value instanceof Long);
    }

    public boolean isByteArray()
    {
        return (value instanceof byte[]);
    }
}
