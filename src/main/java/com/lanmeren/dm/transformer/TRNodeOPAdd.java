/*
 * Evaluates addition on an expression stack. oper pops two operands, first evaluating any operand
 * that is itself an operator node, then turns function, column and variable operands into their
 * values. It reads each as a Number and returns a long or double node holding the sum. Numeric
 * strings held by a TRNodeObject are parsed, while an unsupported operand type, a short stack or a
 * missing value raises DMTransformerException.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeOPAdd extends TRNode implements ITRNodeOP {
    public TRNodeOPAdd() {
        nodeType = TRNode.TYPE_OP_ADD;
    }

    public void init(String s) {
    }

    public void init(int column, String expr, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
    }

    public TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException {
        // The size is checked before node1 is evaluated and again before node2 is popped, since a
        // nested operator can use up the remaining entries.
        if (stack.size() < 2) {
            String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack",
                                            nodeName, column + 1, stack.size());
            throw new DMTransformerException(msg);
        }
        // The first pop is reported as the left operand in error messages, the second as the
        // right.
        TRNode node1 = (TRNode) stack.pop();
        if (node1 instanceof ITRNodeOP) {
            node1 = node1.oper(stack, record);
        }
        if (stack.isEmpty()) {
            String msg = Messages.getString("Error.Transform.ExpressionRuntimeStack",
                                            nodeName, column + 1, stack.size());
            throw new DMTransformerException(msg);
        }
        TRNode node2 = (TRNode) stack.pop();
        if (node2 instanceof ITRNodeOP) {
            node2 = node2.oper(stack, record);
        }
        // Only these six types are accepted, so a boolean operand, for example, is rejected here.
        if (node1.nodeType != TYPE_NUMBER_LONG &&
            node1.nodeType != TYPE_NUMBER_DOUBLE &&
            node1.nodeType != TYPE_FUNCTION &&
            node1.nodeType != TYPE_COLUMN &&
            node1.nodeType != TYPE_STRING &&
            node1.nodeType != TYPE_VARIABLE) {
            String msg = Messages.getString("Error.Transform.ExpressionRuntime",
                                            nodeName, column + 1, "unspport left operand data type");
            throw new DMTransformerException(msg);
        }
        if (node2.nodeType != TYPE_NUMBER_LONG &&
            node2.nodeType != TYPE_NUMBER_DOUBLE &&
            node2.nodeType != TYPE_FUNCTION &&
            node2.nodeType != TYPE_COLUMN &&
            node2.nodeType != TYPE_STRING &&
            node2.nodeType != TYPE_VARIABLE) {
            String msg = Messages.getString("Error.Transform.ExpressionRuntime",
                                            nodeName, column + 1, "unspport right operand data type");
            throw new DMTransformerException(msg);
        }

        // Function and column nodes produce their value through oper on the current record; a
        // variable is replaced by the node it stores.
        if (node1.nodeType == TYPE_FUNCTION)
        {
            node1 = node1.oper(stack, record);
        } else if (node1.nodeType == TYPE_COLUMN) {
            node1 = node1.oper(stack, record);
        } else if (node1.nodeType == TYPE_VARIABLE) {
            node1 = ((TRNodeVariable) node1).getValue();
        }

        if (node2.nodeType == TYPE_FUNCTION)
        {
            node2 = node2.oper(stack, record);
        } else if (node2.nodeType == TYPE_COLUMN) {
            node2 = node2.oper(stack, record);
        } else if (node2.nodeType == TYPE_VARIABLE) {
            node2 = ((TRNodeVariable) node2).getValue();
        }

        Number n1 = null, n2 = null;
        // A non-numeric value makes the cast fail. A string-valued TRNodeObject is then parsed as
        // a long, falling back to a double when that throws NumberFormatException, while a
        // TRNodeObject holding anything else leaves n1 null, which is reported below.
        try {
            n1 = (Number) node1.getValue();
        } catch (ClassCastException e) {
            if(node1 instanceof TRNodeObject) {
                if(node1.isString()) {
                    try {
                        n1 = node1.parseToLong();
                    } catch (NumberFormatException e1) {
                        n1 = node1.parseToDouble();
                    }
                }
            } else {
                throw new DMTransformerException(e);
            }
        }
        try {
            n2 = (Number) node2.getValue();
        } catch (ClassCastException e) {
            if(node2 instanceof TRNodeObject) {
                if(node2.isString()) {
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
        // This also catches a null getValue, since casting null to Number succeeds and yields
        // null.
        if (n1 == null || n2 == null) {
            String msg = Messages.getString("Error.Transform.ExpressionRuntime",
                                            nodeName, column + 1, "null operand value");
            throw new DMTransformerException(msg);
        }
        // If either operand is a Double, both are added as doubles, e.g. 2L + 0.5 gives 2.5 as
        // TRNodeNumberDouble. Otherwise 2L + 3L gives 5 as TRNodeNumberLong, and long addition
        // wraps on overflow as Java defines.
        if (n1 instanceof Double || n2 instanceof Double) {
            Double n = new Double(n1.doubleValue() + n2.doubleValue());
            return new TRNodeNumberDouble(n);
        } else {
            Long n = new Long(n1.longValue() + n2.longValue());
            return new TRNodeNumberLong(n);
        }
    }
}
