/*
 * Computes the remainder of left divided by right for the stack-based expression evaluator, as a
 * TRNodeNumberLong or TRNodeNumberDouble. oper pops the dividend first and the divisor second,
 * evaluating a nested operator at once on the same stack. It rejects an operand whose nodeType is
 * outside the six accepted kinds. Functions and columns are then run against the record, variables
 * are replaced by the node they hold, and each value is coerced to a Number, with text parsed as
 * long and then as double. Two longs give an exact long remainder with a zero-divisor error, while
 * a double operand switches to a remainder on decimal values. The init methods do nothing.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPMod extends TRNode implements ITRNodeOP {

    public TRNodeOPMod()
    {
        super();
        nodeType = 13;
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


        // The first entry popped is the dividend, so swapping these two pops would compute right %
        // left; a nested operator here uses up its operands before the divisor is popped.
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

        // Only the node as popped is tested here; what a function, column or variable resolves to
        // is tested by the Number conversion further down.
        if(
                (node1.nodeType != TYPE_NUMBER_LONG)
                &&
                (node1.nodeType != TYPE_NUMBER_DOUBLE)
                &&
                (node1.nodeType != TYPE_FUNCTION)
                &&
                (node1.nodeType != TYPE_COLUMN)
                &&
                (node1.nodeType != TYPE_STRING)
                &&
                (node1.nodeType != TYPE_VARIABLE)
           )
        {
            String msg = Messages.getString("Error.Transform.ExpressionRuntime",this.nodeName,column + 1,"unspport left operand data type");
            throw new DMTransformerException(msg);
        }

        if(
            (node2.nodeType != TYPE_NUMBER_LONG)
            &&
            (node2.nodeType != TYPE_NUMBER_DOUBLE)
            &&
            (node2.nodeType != TYPE_FUNCTION)
            &&
            (node2.nodeType != TYPE_COLUMN)
            &&
            (node2.nodeType != TYPE_STRING)
            &&
            (node2.nodeType != TYPE_VARIABLE)
          )
        {
            String msg = Messages.getString("Error.Transform.ExpressionRuntime",this.nodeName,column + 1,"unspport right operand data type");
            throw new DMTransformerException(msg);
        }

        if(node1.nodeType == TYPE_FUNCTION)
        {
            node1 = node1.oper(stack,record);
        }
        else if(node1.nodeType == TYPE_COLUMN)
        {
            node1 = node1.oper(stack,record);
        }
        else if(node1.nodeType == TYPE_VARIABLE)
        {
            // TRNodeVariable.getValue returns the held TRNode, which is then converted like a
            // literal.
            node1 = ((TRNodeVariable)node1).getValue();
        }

        if(node2.nodeType == TYPE_FUNCTION)
        {
            node2 = node2.oper(stack,record);
        }
        else if(node2.nodeType == TYPE_COLUMN)
        {
            node2 = node2.oper(stack,record);
        }
        else if(node2.nodeType == TYPE_VARIABLE)
        {
            node2 = ((TRNodeVariable)node2).getValue();
        }

        Number n1 = null;
        Number n2 = null;
        try
        {
            // A null value passes the cast and leaves n1 null, which the null check below turns
            // into an error.
            n1 = (Number)node1.getValue();
        }
        catch(ClassCastException e)
        {
            // string operands are parsed as long, falling back to double
            if(node1 instanceof TRNodeObject)
            {
                if(node1.isString())
                {
                    try
                    {
                        // "8" parses to Long 8, while "8.5" fails parseLong and becomes Double
                        // 8.5. Text that parses as neither lets the NumberFormatException from
                        // parseToDouble leave oper.
                        n1 = node1.parseToLong();
                    }
                    catch(NumberFormatException e1)
                    {
                        n1 = node1.parseToDouble();
                    }
                }
            }
            else
            {
                throw new DMTransformerException(e);
            }

        }

        try
        {
            n2 = (Number)node2.getValue();
        }
        catch(ClassCastException e)
        {
            if(node2 instanceof TRNodeObject)
            {
                if(node2.isString())
                {
                    try
                    {
                        n2 = node2.parseToLong();
                    }
                    catch(NumberFormatException e1)
                    {
                        n2 = node2.parseToDouble();
                    }
                }
            }
            else
            {
                throw new DMTransformerException(e);
            }

        }

        // Also reached when a TRNodeObject holds a value that is neither a Number nor a String.
        if(n1 == null || n2 == null)
        {
            String msg = Messages.getString("Error.Transform.ExpressionRuntime",this.nodeName,column + 1,"unspport operand data type");
            throw new DMTransformerException(msg);
        }

        if(n1 instanceof Double || n2 instanceof Double)
        {
            // The remainder is taken on the operands' decimal values, so 5.3 % 2 gives 1.3 and
            // large values keep all their digits. A zero or non-finite operand gives the double
            // remainder, for example NaN for a zero divisor.
            double d1 = n1.doubleValue(), d2 = n2.doubleValue();
            // BigDecimal.valueOf works from the double's shortest decimal text, so 5.3 counts as
            // exactly 5.3, whereas a plain double % gives 1.2999999999999998. The guard is needed
            // because BigDecimal.valueOf rejects NaN and infinities, and BigDecimal.remainder
            // throws ArithmeticException for a zero divisor. Mixed operands also come here: Long 7
            // and Double 2.5 give 2.0.
            Double n = (d2 == 0 || !Double.isFinite(d1) || !Double.isFinite(d2)) ? d1 % d2
                    : BigDecimal.valueOf(d1).remainder(BigDecimal.valueOf(d2)).doubleValue();
            return new TRNodeNumberDouble(n);
        }
        else
        {
            // Long remainder keeps the sign of the dividend, so -7 % 3 = -1.
            if(n2.longValue() == 0)
            {
                String msg = Messages.getString("Error.Transform.ExpressionRuntime",this.nodeName,column + 1,"division by zero");
                throw new DMTransformerException(msg);
            }
            Long n = new Long(n1.longValue() % n2.longValue());
            return new TRNodeNumberLong(n);
        }

    }
}
