/*
 * Reads one input column from the current record: init resolves the column name to its index and
 * metadata once, and each oper call fetches that field and wraps it in a TRNodeObject.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeColumn extends TRNode {

    public TRNodeColumn() {
        nodeType = TRNode.TYPE_COLUMN;
    }

    /**
     * b chooses whether a null field stays null (true) or becomes an empty string (false, the
     * default).
     */
    public TRNodeColumn(boolean b) {
        nodeType = TRNode.TYPE_COLUMN;
        bKeepNull = b;
    }
    public void init(String s) {
    }

    /**
     * Must run before oper, which reads source_col and cmeta set here; an unknown name throws,
     * reporting the target column 1-based, so column 0 shows as 1.
     */
    public void init(int column, String expr, List<DMMetaColumn> inmeta,
                     Map<String, Map<String, String>> lookupPool,
                     Map<String, TRNodeObject> map) throws DMTransformerException {
        this.column = column;
        mapVariable = map;
        source_col = DMRule.findColumn(inmeta, expr);
        if (source_col == -1) {
            String msg = Messages.getString("Error.Transform.ExpressionInitial",
                                            nodeName, column + 1,
                                            "cannot find the column name '" + expr + "' in meta-column");
            throw new DMTransformerException(msg);
        }
        cmeta = DMRule.getColumnMeta(inmeta, expr);
    }

    public TRNode oper(Deque<Object> stack, IDMRecord record)
            throws DMTransformerException {
        // type 8 columns are read as raw bytes
        if (cmeta.getType()==8) {
            // The byte path passes the bytes as read, without the null-to-empty replacement
            // applied below.
            byte[] b = record.getDataBytes(source_col);
            return new TRNodeObject(b, bKeepNull);
        }
        Object value = record.getData(source_col);
        if(!bKeepNull && value == null) {
            value = "";
        }
        return new TRNodeObject(value, bKeepNull);
    }

    private int source_col = -1;
    private DMMetaColumn cmeta = null;
    public boolean bKeepNull = false;
}
