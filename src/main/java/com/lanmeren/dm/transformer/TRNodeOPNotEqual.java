/*
 * Evaluates left != right for the stack-based expression evaluator and returns a TRNodeBoolean.
 * oper pops the left operand first and the right second, evaluating a nested operator at once on
 * the same stack. Functions and columns are run against the record, and any result that is still a
 * TRNode is unwrapped to its raw value. The values are compared by the first rule that fits, in
 * the order Double, Long, String, Boolean, then text. The init methods do nothing.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPNotEqual  extends TRNode implements ITRNodeOP {

     public TRNodeOPNotEqual()
    {
        super();
        nodeType = 17;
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
            // Column text is not parsed as a number here, so column "1" against Long 1 reaches the
            // text rule, compares "1" with "1" and gives false.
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
        // This unwrap resolves function and column results and the TRNode held by a variable.
        if(n1 instanceof TRNode)
        {
            n1 = ((TRNode)n1).getValue();
        }
        if(n2 instanceof TRNode)
        {
           n2 = ((TRNode)n2).getValue();
        }
        if(n1 instanceof Double && n2 instanceof Double)
        {
            // Primitive != follows IEEE rules, so NaN != NaN is true and 0.0 != -0.0 is false.
            boolean b = (((Double)n1).doubleValue() != ((Double)n2).doubleValue());
            return new TRNodeBoolean(Boolean.valueOf(b));
        }
        else if(n1 instanceof Long && n2 instanceof Long)
        {
            boolean b = (((Long)n1).longValue() != ((Long)n2).longValue());
            return new TRNodeBoolean(Boolean.valueOf(b));
        }
        else if(n1 instanceof String && n2 instanceof String )
        {
            // equals is case-sensitive, so "A" and "a" count as not equal.
            boolean b = !(((String)n1).equals((String)n2));
            return new TRNodeBoolean(Boolean.valueOf(b));
        }
        else if(n1 instanceof Boolean && n2 instanceof Boolean )
        {
            boolean b = (((Boolean)n1).booleanValue() != ((Boolean)n2).booleanValue());
            return new TRNodeBoolean(Boolean.valueOf(b));
        }
        else
        {
            // Mixed types compare by text: long 1 and double 1.0 give "1" and "1.0", so they count
            // as not equal. A null operand equals only another null.
            boolean b = (n1 == null || n2 == null) ? (n1 != n2) : !n1.toString().equals(n2.toString());
            return new TRNodeBoolean(Boolean.valueOf(b));
        }
    }
}
