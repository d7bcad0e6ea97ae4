/*
 * Holds a boolean constant of an expression tree; evaluating it yields a new boolean node carrying
 * the same value.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeBoolean extends TRNode {
    public TRNodeBoolean() {
        nodeType = TRNode.TYPE_BOOLEAN;
    }

    public TRNodeBoolean(Boolean b) {
        nodeType = TRNode.TYPE_BOOLEAN;
        value = b;
    }

    /**
     * Case-insensitive, so "TRUE" or "True" sets the value to true; any other word leaves the
     * current value, which is false for a node built by the no-argument constructor.
     */
    public void init(String s) throws DMTransformerException {
        s = s.toLowerCase();
        if (s.equals("true")) {
            value = true;
        }
    }

    /**
     * Nothing to set up for a constant; the value comes from init(String) or the constructor.
     */
    public void init(int column, String expr, List<DMMetaColumn> inmeta,
                     Map<String, Map<String, String>> lookupPool,
                     Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
    }

    public TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException {
        return new TRNodeBoolean(value);
    }

    public Object getValue() {
        return value;
    }
    public String toString() {
        return value.toString();
    }

    public boolean getBoolean() {
        return value;
    }

    private Boolean value = new Boolean(false);
}
