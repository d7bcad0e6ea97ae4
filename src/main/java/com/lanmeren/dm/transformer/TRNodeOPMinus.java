/*
 * Computes left minus right for the stack-based expression evaluator and returns a
 * TRNodeNumberLong or TRNodeNumberDouble. oper pops the left operand first and the right second,
 * evaluating a nested operator at once on the same stack. It then rejects any operand whose
 * nodeType is outside the six accepted kinds. Function and column nodes are run against the
 * record, variables are replaced by the node they hold, and each value is coerced to a Number
 * before the subtraction. The init methods do nothing.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPMinus extends TRNode implements ITRNodeOP {
    public TRNodeOPMinus() {
        super();
        nodeType = 12;
    }

    @Override
    public void init(String expression) {
        return;
    }

    @Override
    public void init(int _column, String _expression, List<DMMetaColumn> columnMetaInput,
            Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
            throws DMTransformerException {
    }

    @Override
    public TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException {

        if (stack.size() < 2) {
            String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack", this.nodeName, column + 1,
                    stack.size());
            throw new DMTransformerException(msg);
        }

        // Pop order fixes the roles: the first entry is the minuend, and a nested operator here
        // uses up its operands before the subtrahend is popped.
        TRNode node1 = (TRNode) stack.pop();
        if (node1 instanceof ITRNodeOP) {
            node1 = node1.oper(stack, record);
        }

        TRNode node2 = (TRNode) stack.pop();
        if (node2 instanceof ITRNodeOP) {
            node2 = node2.oper(stack, record);
        }

        // The check sees the node as popped, before functions, columns and variables are resolved,
        // so only the Number conversion below tests what they produce.
        if ((node1.nodeType != TYPE_NUMBER_LONG)
                && (node1.nodeType != TYPE_NUMBER_DOUBLE)
                && (node1.nodeType != TYPE_FUNCTION)
                && (node1.nodeType != TYPE_COLUMN)
                && (node1.nodeType != TYPE_STRING)
                && (node1.nodeType != TYPE_VARIABLE)) {
            String msg = Messages.getString("Error.Transform.ExpressionRuntime", this.nodeName, column + 1,
                    "unspport left operand data type");
            throw new DMTransformerException(msg);
        }

        if ((node2.nodeType != TYPE_NUMBER_LONG)
                && (node2.nodeType != TYPE_NUMBER_DOUBLE)
                && (node2.nodeType != TYPE_FUNCTION)
                && (node2.nodeType != TYPE_COLUMN)
                && (node2.nodeType != TYPE_STRING)
                && (node2.nodeType != TYPE_VARIABLE)) {
            String msg = Messages.getString("Error.Transform.ExpressionRuntime", this.nodeName, column + 1,
                    "unspport right operand data type");
            throw new DMTransformerException(msg);
        }

        if (node1.nodeType == TYPE_FUNCTION) {
            node1 = node1.oper(stack, record);
        } else if (node1.nodeType == TYPE_COLUMN) {
            node1 = node1.oper(stack, record);
        } else if (node1.nodeType == TYPE_VARIABLE) {
            // TRNodeVariable.getValue returns the held TRNode, which then goes through the same
            // Number conversion as a literal.
            node1 = ((TRNodeVariable) node1).getValue();
        }

        if (node2.nodeType == TYPE_FUNCTION) {
            node2 = node2.oper(stack, record);
        } else if (node2.nodeType == TYPE_COLUMN) {
            node2 = node2.oper(stack, record);
        } else if (node2.nodeType == TYPE_VARIABLE) {
            node2 = ((TRNodeVariable) node2).getValue();
        }

        Number n1 = null;
        Number n2 = null;
        try {
            // A null value passes the cast and leaves n1 null, which the check after both
            // conversions rejects.
            n1 = (Number) node1.getValue();
        } catch (ClassCastException e) {
            // string operands are parsed as long, falling back to double
            if (node1 instanceof TRNodeObject) {
                // A TRNodeObject holding neither a String nor a Number, such as a byte array,
                // leaves n1 null. Text that parses as neither long nor double lets the
                // NumberFormatException from parseToDouble leave oper.
                if (node1.isString()) {
                    try {
                        n1 = node1.parseToLong();
                    } catch (NumberFormatException e1) {
                        n1 = node1.parseToDouble();
                    }
                }
            } else {
                // A node of another class whose value is not a Number ends evaluation with the
                // ClassCastException wrapped.
                throw new DMTransformerException(e);
            }

        }

        try {
            n2 = (Number) node2.getValue();
        } catch (ClassCastException e) {
            if (node2 instanceof TRNodeObject) {
                if (node2.isString()) {
                    try {
                        n2 = node2.parseToLong();
                    } catch (NumberFormatException e1) {
                        n2 = node2.parseToDouble();
                    }
                }
            } else {
                throw new DMTransformerException(e);
            }

        }

        if (n1 == null || n2 == null) {
            String msg = Messages.getString("Error.Transform.ExpressionRuntime", this.nodeName, column + 1,
                    "unspport operand data type");
            throw new DMTransformerException(msg);
        }

        // One Double operand makes the result double: "7" minus 2.5 gives Long 7 and Double 2.5,
        // so 4.5. Otherwise long subtraction is used and wraps on overflow, so Long.MIN_VALUE
        // minus 1 gives Long.MAX_VALUE.
        if (n1 instanceof Double || n2 instanceof Double) {
            Double n = new Double(n1.doubleValue() - n2.doubleValue());
            return new TRNodeNumberDouble(n);
        } else {
            Long n = new Long(n1.longValue() - n2.longValue());
            return new TRNodeNumberLong(n);
        }

    }
}
