/*
 * Evaluates left <= right in a stack-based expression evaluator and returns the result as a
 * TRNodeBoolean. oper pops the left operand first and the right second. An operand that is itself
 * an operator is evaluated at once by calling its oper on the same stack, so it consumes its own
 * operands before the right operand is popped. Function and column nodes are then run against the
 * record, column text that reads as a number becomes a Long or Double, and the two values go
 * through the type rules below. Both init methods do nothing.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPLessEqual  extends TRNode implements ITRNodeOP {

    public TRNodeOPLessEqual()
    {
        super();
        nodeType = 21;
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
        
        // A binary operator needs two entries; the message gets column + 1 and the stack size
        // actually found.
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
            // numeric strings are compared as numbers where possible
            if(((TRNodeObject)n1).isString())
            {
                String s = (String)((TRNodeObject)n1).getValue();
                try
                {
                    // Long is tried first so integer text keeps exact long comparison: "12"
                    // becomes Long 12, and "2.5" fails parseLong and becomes Double 2.5. Text such
                    // as "abc" stays a TRNodeObject, which the unwrap below turns into its String.
                    long nlong = Long.parseLong(s);
                    n1 = nlong;
                }
                catch(NumberFormatException e1)
                {
                    try
                    {
                        double ndouble = Double.parseDouble(s);
                        n1 = ndouble;
                    }
                    catch(NumberFormatException e)
                    {
                    }
                }     
            }  
        }
        else
        {
            // Literals and variables give their value directly. A TRNodeVariable's getValue
            // returns a TRNode, and the unwrap below resolves it without the numeric parsing that
            // column text gets.
            n1 = node1.getValue();
        }
        
        if(node2.nodeType == TYPE_FUNCTION)
        {
            n2 = (Object)node2.oper(stack,record);
        }
        else if(node2.nodeType == TYPE_COLUMN)
        {
            n2 = (Object)node2.oper(stack,record);
            if(((TRNodeObject)n2).isString())
            {
                String s = (String)((TRNodeObject)n2).getValue();
                try
                {
                    long nlong = Long.parseLong(s);
                    n2 = (Object)nlong;
                }
                catch(NumberFormatException e1)
                {
                    try
                    {
                        double ndouble = Double.parseDouble(s);
                        n2 = (Object)ndouble;
                    }
                    catch(NumberFormatException e)
                    {
                    }
                }     
            } 
        }
        else
        {
           n2 = node2.getValue();
        }
        
        // Only column text is parsed as a number, so a function result holding "12" reaches the
        // comparison as a String and uses the string or fallback rule.
        if(n1 instanceof TRNode)
        {
            n1 = ((TRNode)n1).getValue();
        }
        if(n2 instanceof TRNode)
        {
           n2 = ((TRNode)n2).getValue();
        }

        
        // Typed comparison applies when both sides share a type or are both numbers.
        if(n1 instanceof Double && n2 instanceof Double)
        {
            boolean b = (((Double)n1).doubleValue() <= ((Double)n2).doubleValue());
            return new TRNodeBoolean(Boolean.valueOf(b));
        }
        else if(n1 instanceof Long && n2 instanceof Long)
        {
            boolean b = (((Long)n1).longValue() <= ((Long)n2).longValue());
            return new TRNodeBoolean(Boolean.valueOf(b));
        }
        else if(n1 instanceof String && n2 instanceof String )
        {
            // compareTo orders by UTF-16 code units and is case-sensitive, so "B" <= "a" is true.
            boolean b = (((String)n1).compareTo((String)n2) <= 0);
            return new TRNodeBoolean(Boolean.valueOf(b));
        }
        else if(n1 instanceof Number && n2 instanceof Number)
        {
            boolean b = (((Number)n1).doubleValue() <= ((Number)n2).doubleValue());
            return new TRNodeBoolean(Boolean.valueOf(b));
        }
        else
        {
            // The fallback compares toString forms lexically, so "10" <= "9" is true; a null
            // operand is only equal to another null.
            boolean b = (n1 != null && n2 != null) ? (n1.toString().compareTo(n2.toString()) <= 0) : n1 == n2;
            return new TRNodeBoolean(Boolean.valueOf(b));
        }

    }
}
