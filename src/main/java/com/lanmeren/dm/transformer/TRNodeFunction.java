/*
 * Wraps a named transformation rule as an expression node. init splits "name(args)" into a
 * lower-cased rule name and its argument strings, obtains the rule from TRRuleFactory and
 * initializes it. oper then runs the rule on each record and keeps the last result for getValue,
 * and uninitialize releases the rule.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.rule.TRRuleFactory;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeFunction extends TRNode {
    public TRNodeFunction() {
        nodeType = TRNode.TYPE_FUNCTION;
    }


    public void init(String s) {
    }

    /**
     * Splits a function expression such as "name(arg1, arg2)" into the rule
     * name and its comma separated arguments, creates the rule and initializes
     * it with those arguments.
     *
     * @param expr The function expression.
     */
    public void init(int column, String expr, List<DMMetaColumn> inmeta,
                     Map<String, Map<String, String>> lookupPool,
                     Map<String, TRNodeObject> map) throws DMTransformerException {
        int idx1 = expr.indexOf("(");
        int idx2 = expr.lastIndexOf(")");
        if (idx1 == -1) {
            throw new DMTransformerException("Can not find left parentheses in rule: '" + expr + "'");
        }
        if (idx2 == -1) {
            throw new DMTransformerException("Can not find right parentheses in rule: '" + expr + "'");
        }
        mapVariable = map;
        String rulename = expr.substring(0, idx1).trim().toLowerCase();
        // Everything after the first "(" except the final character becomes the argument text, so
        // "Concat(a, b)" gives rule "concat" and argument text "a, b".
        String ruleargs = expr.substring(idx1 + 1, expr.length() - 1);
        List<String> args = null;
        try {
            args = DMRule.parseRule(ruleargs);
        } catch (Exception e) {
            throw new DMTransformerException(e);
        }

        StringBuffer sbuf = new StringBuffer();
        String s;
        List<String> initArgs = new ArrayList<String>();
        // Tokens are regrouped into arguments at each "," token and joined with single spaces,
        // e.g. tokens a, +, 1, ",", b give the arguments "a + 1" and "b"; a comma with nothing
        // before it adds no empty argument.
        for (int i = 0; i < args.size(); i++) {
            s = args.get(i);
            if (s.equals(",")) {
                if (sbuf.length() > 0) {
                    initArgs.add(sbuf.toString());
                    sbuf = new StringBuffer();
                }
            } else {
                if (sbuf.length() > 0) {
                    sbuf.append(" ");
                }
                sbuf.append(s);
            }
        }
        if (sbuf.length() > 0) {
            initArgs.add(sbuf.toString());
        }
        trule = TRRuleFactory.createRule(rulename, TRExpression.licenses);
        try {
            // Any failure in the rule's init is rethrown as DMTransformerException carrying the
            // expression and the cause's message, but not the cause itself.
            trule.init(column, initArgs.toArray(), inmeta, lookupPool, mapVariable);
        } catch (Exception e) {
            String msg = "Rule init error [" + expr + "] : " + e.getMessage();
            throw new DMTransformerException(msg);
        }
    }

    public TRNode oper(Deque<Object> stack, IDMRecord record) throws
            DMTransformerException {
        // value is overwritten for every record, so getValue reports the most recent transform
        // result.
        value = trule.transform(record);
        return new TRNodeObject(value);
    }

    public Object getValue() {
        return value;
    }

    public void setSecondPhase(boolean b) {
        trule.setSecondPhase(b);
    }

    public boolean isAggregation() {
        return trule.isAggregation();
    }

    /**
     * Calls the rule's uninitialize and drops the reference, so a repeated call does nothing.
     */
    public void uninitialize() {
        if (trule != null) {
            trule.uninitialize();
            trule = null;
        }
    }
    private ITransformRule trule = null;
    private Object value = null;
}
