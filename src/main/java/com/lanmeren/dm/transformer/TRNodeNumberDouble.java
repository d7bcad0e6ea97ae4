/*
 * Holds a floating-point constant; init parses its text once and each oper call returns a new
 * double node with that value.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeNumberDouble extends TRNode {
    public TRNodeNumberDouble() {
        nodeType = TRNode.TYPE_NUMBER_DOUBLE;
    }

    public TRNodeNumberDouble(Double n) {
        nodeType = TRNode.TYPE_NUMBER_DOUBLE;
        value = n;
    }

    public void init(String s) throws DMTransformerException {
        try {
            // Double.parseDouble gives 2.5 for "2.5" and 1000.0 for "1e3"; text that does not
            // parse is reported as a DMTransformerException naming the text.
            value = Double.parseDouble(s);
        } catch (NumberFormatException e1) {
            String msg = "TRNodeNumer init failed: cannot convert string value to number '" +
                         s + "'";
            throw new DMTransformerException(msg);
        }
    }

    public void init(int column, String expr, List<DMMetaColumn> inmeta,
                     Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws
            DMTransformerException {
    }

    /**
     * A fresh node is returned, so the caller gets its own node while this constant keeps its
     * value for the next record.
     */
    public TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException {
        return new TRNodeNumberDouble(value);
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        return value.toString();
    }

    public Double value = new Double(0);
}
