/*
 * Merges records from several input queues by key and writes them to one output queue. run first
 * drains every input into per-queue buffers, indexing each record by a key built from its key
 * columns. Only after every input has closed does merge walk the buffers and write one output
 * record per distinct key. A key found in a single input is copied through that input's
 * column-position mapping rule; a key shared by inputs becomes one combined row evaluated by the
 * per-output-column expressions that initialize parsed, so initialize must run before any
 * buffering.
 */
package com.lanmeren.dm.merge;

import com.lanmeren.dm.core.DMKeyColumn;
import com.lanmeren.dm.core.DMMappingRule;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.TRParserNew;
import com.lanmeren.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MergeTransformer extends DMTransformer {

    /**
     * Count of input queues in use, taken from the leading non-null entries of inputQueue; every
     * per-queue loop stops at this bound.
     */
    private int nAvailableQueue = 0;

    /**
     * Variable table handed to TRParserNew.parse for every output rule, so all the expressions
     * share it.
     */
    private Map<String, TRNodeObject> mapVariable = new HashMap<>();

    /**
     * One parsed expression per output column, in output column order; mergeData looks them up by
     * that index.
     */
    private List<TRExpression> exprList = new ArrayList<>();

    /**
     * Per input, dataBuffer holds records in arrival order, and keySet maps each key string to
     * that record's index in the same input's buffer.
     */
    private List<IDMRecord>[] dataBuffer = null;
    private Map<String, Integer>[] keySet = null;

    /**
     * Keys already written during merge, so a key present in several inputs yields only one output
     * record.
     */
    private Set<String> allKeySet = new HashSet<>();

    @Override
    public void initialize() throws DMTransformerException {
        if (initialized) {
            return;
        }

        columnMetaOutput = prop.getColumnMetaOutput();
        if (columnMetaOutput == null) {
            throw new DMTransformerException(Messages
                    .getString("System.Initial.ColumnMetaEmpty"));
        }

        dataBuffer = new ArrayList[16];
        keySet = new HashMap[16];
        nAvailableQueue = 0;

        // Counting stops at the first null queue, so queues after a gap are ignored. Example: [q0,
        // q1, null, q3] gives nAvailableQueue = 2.
        for (int q = 0; q < inputQueue.length; q++) {
            if (inputQueue[q] == null) {
                break;
            }

            dataBuffer[q] = new ArrayList<>();
            keySet[q] = new HashMap<>();
            nAvailableQueue++;
        }

        if (nAvailableQueue == 0) {
            String msg = "Input data queue is empty";
            DMTransformerException e = new DMTransformerException(msg);
            throw e;
        }

        // Flattened column list over all inputs, named inputName.column, in queue order and then
        // column order; expressions are parsed against it and mergeData builds rows in the same
        // layout. Example: inputs A(ID, NAME) and B(ID) give A.ID, A.NAME, B.ID.
        columnMetaInput = new ArrayList<>();

        for (int q = 0; q < nAvailableQueue; q++) {
            columnMetaInputs[q] = prop.getColumnMetaInput(q);
            columnMappingRules[q] = prop.getMappingRule(q);

            for (int i = 0; i < columnMetaInputs[q].size(); i++) {
                DMMetaColumn mc = columnMetaInputs[q].get(i);
                DMMetaColumn mc1 = new DMMetaColumn();
                String fullname = prop.getColumnMetaInputName(q) + "."
                        + mc.getColumnName();
                mc1.setColumnName(fullname);
                columnMetaInput.add(mc1);
            }
        }

        buildMappingRule();

        try {
            initTRExpress();
        } catch (DMTransformerException e) {
            log.error("Initialize transform rule expression error at ["
                    + description + "]");
            throw e;
        }

        initialized = true;
    }

    /**
     * Fills an empty mapping rule with, for each output column in order, the 1-based position of
     * the first input column whose mapping name (or its own name when the mapping is blank) equals
     * the output name ignoring case, or -1 if none match. Example: output (ID, NAME) and input
     * (id, full_name mapped to name) give [1, 2]. Rules that already hold mappings are left as
     * they are.
     */
    private void buildMappingRule() {
        for (int q = 0; q < nAvailableQueue; q++) {
            List<DMMetaColumn> mt = columnMetaInputs[q];
            DMMappingRule mr = columnMappingRules[q];
            if (mr.mappings.size() == 0) { // not specified
                for (int n = 0; n < columnMetaOutput.size(); n++) {
                    int mappingcol = -1;
                    String outcolname = columnMetaOutput.get(n).getColumnName()
                            .toUpperCase();
                    for (int i = 0; i < mt.size(); i++) {
                        DMMetaColumn mc = mt.get(i);
                        String icname = mc.getColumnName().toUpperCase();
                        String mapping = mc.getMapping().toUpperCase();
                        if (mapping.equals("")) {
                            mapping = icname;
                        }
                        if (mapping.equals(outcolname)) {
                            mappingcol = i + 1;
                            break;
                        }
                    }
                    mr.addMapping(mappingcol);
                }
            }

        }
    }

    /**
     * A blank rule becomes the literal '' so every output column still gets an expression and
     * exprList stays index-aligned with columnMetaOutput.
     */
    private void initTRExpress() throws DMTransformerException {
        TRExpression expr = null;

        for (int i = 0; i < columnMetaOutput.size(); i++) {
            expr = null;
            String rule = columnMetaOutput.get(i).rule;
            if (rule.equals("")) {
                rule = "''";
            }
            expr = TRParserNew.parse(i, rule, columnMetaInput, lookupPool,
                    mapVariable);

            exprList.add(expr);
        }
    }

    @Override
    protected void close() throws DMTransformerException {
        String msg = "Merge Transformer [" + getName() + "]:";

        log.message(msg);

    }

    /**
     * Runs once, after all inputs are buffered, walking inputs in queue order and records in
     * arrival order. Example: input 0 with keys A, B and input 1 with keys B, C give A through
     * rule 0, B through mergeData, then C through rule 1; input 1's B is skipped as already
     * written.
     */
    private void merge() throws DMTransformerException {
        for (int n = 0; n < nAvailableQueue; n++) {
            List<IDMRecord> data = dataBuffer[n];
            for (int i = 0; i < data.size(); i++) {
                IDMRecord rec = data.get(i);
                String key = rec.getKeyColumn().toString();
                if (allKeySet.contains(key)) {
                    continue;
                }
                allKeySet.add(key);
                if (!isInOtherInput(n, key)) {
                    putIntoOutput(rec, columnMappingRules[n]);
                } else {
                    mergeData(key);
                }
            }
        }
    }

    private boolean isInOtherInput(int q, String key) {

        for (int i = 0; i < nAvailableQueue; i++) {
            if (i != q) {
                if (keySet[i].containsKey(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mapping positions are 1-based, hence inputcol - 1; a position of -1 yields an empty string
     * for that output column.
     */
    private void putIntoOutput(IDMRecord record, DMMappingRule mrule)
            throws DMTransformerException {
        IDMRecord newrecord = new DMRecord(columnMetaOutput.size());
        for (int i = 0; i < columnMetaOutput.size(); i++) {
            int inputcol = mrule.getInputColumn(i);
            if (inputcol == -1) {
                newrecord.addData("");
            } else {
                newrecord.addData(record.getData(inputcol - 1));
            }
        }

        this.writeRecord(newrecord);
    }

    /**
     * Builds one row laid out like columnMetaInput: for each input, the values of its record with
     * this key, or one empty string per metadata column when that input lacks the key. Positions
     * line up only if each buffered record has as many values as its input's metadata columns.
     */
    private void mergeData(String key) throws DMTransformerException {
        IDMRecord record = new DMRecord();
        for (int i = 0; i < nAvailableQueue; i++) {
            if (keySet[i].containsKey(key)) {
                Integer p = keySet[i].get(key);
                IDMRecord rec = dataBuffer[i].get(p);
                for (int n = 0; n < rec.size(); n++) {
                    record.addData(rec.getData(n));
                }
            } else {
                List<DMMetaColumn> metacol = columnMetaInputs[i];
                for (int n = 0; n < metacol.size(); n++) {
                    record.addData("");
                }
            }
        }

        IDMRecord newrecord = new DMRecord(columnMetaOutput.size());
        for (int i = 0; i < columnMetaOutput.size(); i++) {
            TRExpression expr = exprList.get(i);
            doRule(i, expr, record, newrecord);
        }

        this.writeRecord(newrecord);

    }

    /**
     * Results are appended in call order, so output columns must be evaluated as 0, 1, 2 and so
     * on.
     */
    protected void doRule(int col, TRExpression expr, IDMRecord inputrec,
                          IDMRecord outputrec) throws DMTransformerException {
        Object retobj = expr.doExpress(inputrec);
        outputrec.addData(retobj.toString());
    }

    /**
     * Output is produced by merge after all inputs are buffered, so this per-record hook returns
     * null.
     */
    @Override
    protected IDMRecord transform(IDMRecord record)
            throws DMTransformerException {

        return null;
    }

    /**
     * A null item means the queue is finished if its left end is closed, giving null; otherwise it
     * is an error. recordCount counts every non-null item, so a non-record item is reported with
     * its position in the stream.
     */
    protected IDMRecord getFromQueue(int q) throws DMTransformerException {
        Object obj = inputQueue[q].remove();
        if (obj == null) {
            if (inputQueue[q].isLeftEndClosed()) {
                return null;
            }
            String s = Messages.getString("DMTransformer.10");
            DMTransformerException e = new DMTransformerException(s);
            throw e;
        }
        recordCount++;
        if (!(obj instanceof IDMRecord)) {
            String message = Messages.getString("DMTransformer.11");
            String s = java.text.MessageFormat.format(message,
                    Long.valueOf(recordCount));
            DMTransformerException e = new DMTransformerException(s);
            throw e;
        }
        return (IDMRecord) obj;
    }

    /**
     * The key is made from the values of the columns flagged keyColumn, in metadata order, and p
     * is read before the add so it is the record's buffer index. A key repeated within one input
     * throws and ends the run; repeats across inputs are what merge combines.
     */
    private void putIntoBuffer(int inputQ, IDMRecord record)
            throws DMTransformerException {
        List<IDMRecord> buffer = dataBuffer[inputQ];
        List<DMMetaColumn> metacol = columnMetaInputs[inputQ];
        int p = buffer.size();
        DMKeyColumn keycol = new DMKeyColumn();
        for (int i = 0; i < metacol.size(); i++) {
            DMMetaColumn mc = metacol.get(i);
            if (mc.keyColumn) {
                keycol.addKey(record.getData(i));
            }
        }

        record.setKeyColumn(keycol);

        buffer.add(record);

        String key = keycol.toString();

        if (!keySet[inputQ].containsKey(key)) {
            keySet[inputQ].put(key, p);
        } else {
            String msg = "The key value is duplicated in input queue " + inputQ;
            DMTransformerException ex = new DMTransformerException(msg);
            throw ex;
        }

    }

    @Override
    public void run() {
        try {
            if (!initialized) {
                initialize();
            }
        } catch (DMTransformerException ex) {
            log.error("Initialize error at transformer plug-in ["
                    + description + "]");
            String s = MessageFormat.format(
                    Messages.getString("DMTransformer.1"), getName());
            log.error(s, ex);
            // On initialization failure the input queues' right ends and the output queue are
            // closed and stopFlag is set before returning.
            for (int q = 0; q < nAvailableQueue; q++) {
                if (inputQueue[q] != null) {
                    inputQueue[q].closeRightEnd();
                }
            }

            closeOutputQueue();

            stopFlag = true;
            return;
        }

        startProcessTime = System.currentTimeMillis();
        try {
            // Each pass reads at most one record from every live queue; bNoMoreData stays true
            // only if no queue gave a record and none is still open.
            while (true) {
                if (!stopFlag) {
                    boolean bNoMoreData = true;

                    for (int q = 0; q < nAvailableQueue; q++) {
                        if (inputQueue[q] != null) {
                            if (!inputQueue[q].isEmpty()) {

                                long t1 = System.currentTimeMillis();
                                IDMRecord record = getFromQueue(q);
                                long t2 = System.currentTimeMillis();
                                readElapsedTime += t2 - t1;

                                // A queue is finished when its left end is closed and it is empty;
                                // its slot is then set to null so later passes skip it.
                                if (record == null) {
                                    if (!(inputQueue[q].isLeftEndClosed() && inputQueue[q]
                                            .isEmpty())) {
                                        bNoMoreData = false;
                                    } else {
                                        inputQueue[q].closeRightEnd();
                                        inputQueue[q] = null;

                                    }
                                } else {
                                    putIntoBuffer(q, record);
                                    long t3 = System.currentTimeMillis();
                                    // This time covers buffering, since nothing is written to the
                                    // output during reading.
                                    writeElapsedTime += t3 - t2;
                                    bNoMoreData = false;
                                }

                            } else {
                                if (!(inputQueue[q].isLeftEndClosed() && inputQueue[q]
                                        .isEmpty())) {
                                    bNoMoreData = false;
                                } else {
                                    inputQueue[q].closeRightEnd();
                                    inputQueue[q] = null;

                                }
                            }
                        }
                    }

                    // Merging waits until every input has finished, because a key's partner may
                    // still arrive on another queue.
                    if (bNoMoreData) {
                        merge();

                        break;
                    }

                    continue;

                } else {
                    // An external stop leaves the loop without calling merge, so nothing buffered
                    // is written.
                    break;
                }

            }

            close();
        } catch (Exception e) {
            setError(e);
            String msg = Messages.getString("DMTransformer.ExceptionMessage",
                    getName(), e.getMessage());
            log.error(msg, e);
        } finally {
            // Runs whether the loop ended normally or by an exception, closing the remaining
            // inputs and the output queue.
            for (int q = 0; q < nAvailableQueue; q++) {
                if (inputQueue[q] != null) {
                    inputQueue[q].closeRightEnd();
                }
            }

            closeOutputQueue();
        }
        endProcessTime = System.currentTimeMillis();

    }

}
