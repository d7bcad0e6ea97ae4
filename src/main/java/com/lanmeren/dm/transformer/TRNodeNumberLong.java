/*
 * Holds a whole-number constant; init parses its text once and each oper call returns a new long
 * node carrying that value.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeNumberLong extends TRNode {
    public TRNodeNumberLong() {
        nodeType = TRNode.TYPE_NUMBER_LONG;
    }

    /**
     * An Integer is widened to Long, so 7 becomes 7L.
     */
    public TRNodeNumberLong(Integer n) {
        nodeType = TRNode.TYPE_NUMBER_LONG;
        value = new Long(n);
    }

    public TRNodeNumberLong(Long n) {
        nodeType = TRNode.TYPE_NUMBER_LONG;
        value = n;
    }

    public void init(String s) throws DMTransformerException {
        try {
            // Long.parseLong takes only an optional sign and digits, so "-12" gives -12 while
            // "12.0" or "1e3" throws and is reported as a DMTransformerException naming the text.
            value = Long.parseLong(s);
        } catch (NumberFormatException e) {
            String msg = "TRNodeNumer init failed: cannot convert string value to number '" +
                         s + "'";
            throw new DMTransformerException(msg);
        }
    }

    public void init(int column, String expr, List<DMMetaColumn> inmeta,
                     Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws
            DMTransformerException {
    }

    public TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException {
        // Returns a new node, so the caller gets its own copy and this constant stays as parsed
        // for the next record.
        return new TRNodeNumberLong(value);
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        return value.toString();
    }

    public Long value = new Long(0);
}
