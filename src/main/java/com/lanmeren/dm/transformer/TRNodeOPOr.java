/*
 * Evaluates a logical OR for the stack-based expression evaluator and returns a TRNodeBoolean.
 * oper pops the left operand first and the right second, evaluating a nested operator at once on
 * the same stack, and runs functions and columns against the record before the truth test. Both
 * operands are fully evaluated before the OR is taken, so a true left side does not skip the right
 * side's evaluation. The init methods do nothing.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPOr   extends TRNode implements ITRNodeOP{
    public TRNodeOPOr()
    {
        super();
        nodeType = 23;
    }

    @Override
    public void init(String expression) {
        return;
    }

    @Override
    public void init(int _column, String _expression,
            List<DMMetaColumn> columnMetaInput,Map<String,Map<String,String>> lookupPool,Map<String,TRNodeObject> mapVariable)
            throws DMTransformerException {
    }



    @Override
    public TRNode oper(Deque<Object> stack,IDMRecord record) throws DMTransformerException {

        if(stack.size() < 2)
        {
            String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack",this.nodeName,column + 1,stack.size());
            throw new DMTransformerException(msg);
        }

        TRNode node1 = (TRNode)stack.pop();
        if(node1 instanceof ITRNodeOP)
        {
            node1 = node1.oper(stack,record);
        }

        TRNode node2 = (TRNode)stack.pop();
        if(node2 instanceof ITRNodeOP)
        {
            node2 = node2.oper(stack,record);
        }

        Object n1 = null;
        Object n2 = null;

        if(node1.nodeType == TYPE_FUNCTION)
        {
            n1 = (Object)node1.oper(stack,record);
        }
        else if(node1.nodeType == TYPE_COLUMN)
        {
            n1 = (Object)node1.oper(stack,record);
        }
        else
        {
            n1 = node1.getValue();
        }

        if(node2.nodeType == TYPE_FUNCTION)
        {
            n2 = (Object)node2.oper(stack,record);
        }
        else if(node2.nodeType == TYPE_COLUMN)
        {
            n2 = (Object)node2.oper(stack,record);
        }
        else
        {
           n2 = node2.getValue();
        }

        // non-zero longs count as true
        boolean b = false;
        // Accepted truth values are a raw Boolean, a raw Long and a TRNodeObject holding a
        // Boolean; a TRNodeObject holding a Long or a String goes to the error branch. For
        // example, Long 0 on the left and Boolean true on the right give true.
        if(n1 instanceof Boolean)
        {
            b = (Boolean)n1;
        }
        else if(n1 instanceof Long)
        {
            b = (((Long)n1).longValue() != 0);
        }
        else if(n1 instanceof TRNodeObject && ((TRNodeObject)n1).getValue() instanceof Boolean)
        {
            b = (Boolean)((TRNodeObject)n1).getValue();
        }
        else
        {
            String msg = "Unspport left data type for ||| operator: '" + n1.toString() + "'";
            throw new DMTransformerException(msg);
        }

        // The right operand's type is checked even when b is already true, so a true left side
        // with an unsupported right side still throws.
        if(n2 instanceof Boolean)
        {
            b = b || ((Boolean)n2).booleanValue();
        }
        else if(n2 instanceof Long)
        {
            b = b || (((Long)n2).longValue() != 0);
        }
        else if(n2 instanceof TRNodeObject && ((TRNodeObject)n2).getValue() instanceof Boolean)
        {
            Boolean n2o = (Boolean)((TRNodeObject)n2).getValue();
            b = b || n2o.booleanValue();
        }
        else
        {
            String msg = "Unspport right data type for || operator: '" + n2.toString()+ "'";
            throw new DMTransformerException(msg);
        }

        return new TRNodeBoolean(Boolean.valueOf(b));


    }
}
