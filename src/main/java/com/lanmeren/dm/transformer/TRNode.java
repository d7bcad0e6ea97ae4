package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * TRNode is the abstract class of every kind of nodes on expression tree:
 * functions, constant data, variables, and computation operations.
 */
public abstract class TRNode {
    /**
     * These codes are used by getNodeType, by the switch in TRExpression.init and by
     * getNodeTypeName, so a new type has to be added in all three places.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_FUNCTION = 1;
    public static final int TYPE_STRING = 2;
    public static final int TYPE_NUMBER_LONG = 3;
    public static final int TYPE_NUMBER_DOUBLE = 4;
    public static final int TYPE_BOOLEAN = 5;
    public static final int TYPE_COLUMN = 6;
    public static final int TYPE_OBJECT = 7;
    public static final int TYPE_VARIABLE = 8;

    public static final int TYPE_OP_ADD = 11;
    public static final int TYPE_OP_MINUS = 12;
    public static final int TYPE_OP_MULTIPLE = 13;
    public static final int TYPE_OP_DIVIDE = 14;
    public static final int TYPE_OP_MOD = 15;
    public static final int TYPE_OP_EQUAL = 16;
    public static final int TYPE_OP_NOTEQUAL = 17;
    public static final int TYPE_OP_GREATER = 18;
    public static final int TYPE_OP_LESS = 19;
    public static final int TYPE_OP_GREATEREQUAL = 20;
    public static final int TYPE_OP_LESSEQUAL = 21;
    public static final int TYPE_OP_AND = 22;
    public static final int TYPE_OP_OR = 23;
    public static final int TYPE_OP_ASSIGNEQUAL = 24;
    public static final int TYPE_OP_DELIMITER = 25;

    protected int nodeType = TRNode.TYPE_UNKNOWN;
    protected String nodeName = "";
    protected int column = 0;

    protected Stack<TRNode> stack = new Stack<TRNode>();
    protected Map<String, TRNodeObject> mapVariable = null;

    /**
     * Determine the type of this expression node by judgment of it's name.
     * Currently support these types: column name, data string, long number, double
     * number, bolean value, functions, "+,-,*,/,%,=,!=,>,<,>=,<=,&&,||" and
     * assignment operation "@=".
     *
     * @param expr The expression word.
     * @param inmeta The input column list.
     * @return int The type. See the static int TYPE_* above.
     */
    public static int getNodeType(String expr, List<DMMetaColumn> inmeta) {
        // Null and empty words are unknown, which makes TRExpression.init throw.
        if (expr == null) return TRNode.TYPE_UNKNOWN;
        if (expr.length() == 0) return TRNode.TYPE_UNKNOWN;

        char ch1 = expr.charAt(0);
        // string
        if (ch1 == '"' || ch1 == '\'') {
            // A quote character on its own counts as a string, because its first and last
            // characters are the same.
            char lastch = expr.charAt(expr.length() - 1);
            if (ch1 != lastch) {
                return TRNode.TYPE_UNKNOWN;
            }
            return TRNode.TYPE_STRING;
        }
        // number
        else if (ch1>='0' && ch1<='9') {
            // A word that starts with a digit is numeric whatever follows. "12abc" counts as long
            // and fails later in Long.parseLong; "1.2.3" counts as double.
            int idx = expr.indexOf(".");
            if (idx == -1) {
                return TRNode.TYPE_NUMBER_LONG;
            } else {
                return TRNode.TYPE_NUMBER_DOUBLE;
            }
        }
        // operation
        else if (ch1=='+') {
            return TRNode.TYPE_OP_ADD;
        } else if (ch1=='-' && expr.length()==1) {
            return TRNode.TYPE_OP_MINUS;
        } else if (ch1=='*') {
            return TRNode.TYPE_OP_MULTIPLE;
        } else if(ch1=='/') {
            return TRNode.TYPE_OP_DIVIDE;
        } else if (ch1=='%' && expr.length()==1) {
            return TRNode.TYPE_OP_MOD;
        } else if(ch1=='=') {
            return TRNode.TYPE_OP_EQUAL;
        }
        else if(ch1=='>') {
            // ">=" falls through to the two-character checks below; ">" followed by anything else
            // is still greater-than.
            if (expr.length() >= 2 && expr.charAt(1) == '=') {
            } else {
                return TRNode.TYPE_OP_GREATER;
            }
        }
        else if(ch1=='<') {
            if (expr.length() >= 2 && expr.charAt(1) == '=') {
            } else {
                return TRNode.TYPE_OP_LESS;
            }
        } else if(ch1==',') {
            return TRNode.TYPE_OP_DELIMITER;
        }
        // A single character that is not an operator, digit or quote can only be a one-letter
        // column name.
        if (expr.length() < 2) {
            int column = DMRule.findColumn(inmeta, expr);
            if (column != -1) {
                return TRNode.TYPE_COLUMN;
            }
            return TRNode.TYPE_UNKNOWN;
        }
        char ch2 = expr.charAt(1);
        // "-5" is long and "-2.5" is double. "-x" is not a number and goes on to the checks below.
        if (ch2>='0' && ch2<='9') {
            if (ch1 == '-') {
                int idx = expr.indexOf(".");
                if (idx == -1) {
                    return TRNode.TYPE_NUMBER_LONG;
                } else {
                    return TRNode.TYPE_NUMBER_DOUBLE;
                }
            }
        }
        if (ch1=='>' && ch2=='=') {
            return TRNode.TYPE_OP_GREATEREQUAL;
        }
        if (ch1=='<' && ch2=='=') {
            return TRNode.TYPE_OP_LESSEQUAL;
        }
        if (ch1=='&' && ch2=='&') {
            return TRNode.TYPE_OP_AND;
        }
        if (ch1=='|' && ch2=='|') {
            return TRNode.TYPE_OP_OR;
        }
        if (ch1=='!' && ch2=='=') {
            return TRNode.TYPE_OP_NOTEQUAL;
        }
        // "@=" has to be checked before the '@' variable test, or it would be read as a variable.
        if (ch1=='@' && ch2=='=') {
            return TRNode.TYPE_OP_ASSIGNEQUAL;
        }
        // variable
        if (ch1 == '@') {
            return TRNode.TYPE_VARIABLE;
        }
        // function
        int idx = expr.indexOf('(');
        // A function needs at least one character before '(' and must end with ')', e.g. "f(a)",
        // but not "(a)".
        if (idx != -1 && idx > 0) {
            if (expr.endsWith(")")) {
                return TRNode.TYPE_FUNCTION;
            }
        }

        // Lower-casing happens only now, so "TRUE" is boolean and column names are looked up in
        // lower case.
        expr = expr.toLowerCase();
        // boolean
        if (expr.equals("true") || expr.equals("false")) {
            return TRNode.TYPE_BOOLEAN;
        }
        // column name
        int column = DMRule.findColumn(inmeta, expr);
        if (column != -1) {
            return TRNode.TYPE_COLUMN;
        }
        return TRNode.TYPE_UNKNOWN;
    }

    /**
     * Node type for the block syntax: the codes of getNodeType plus the statement words and
     * the compound operators, 50 "{", 51 "}", 52 if, 53 elseif, 54 else, 56 for, 57 while,
     * 58 continue, 59 break, 60 ":label", 61 goto, 62 ";", 63 var, 64-68 "+= -= *= /= %=",
     * 69 "++", 70 "--" and 99 return. if, elseif, for, while and return may carry their
     * argument in parentheses, as in "if(a>1)". "==", ":=", "and" and "or" are read as
     * PostActionTokenizer reads them.
     *
     * @param expr The expression word.
     * @param inmeta The input column list, or null when no column can match.
     * @return int The type.
     */
    public static int getNodeTypeNew(String expr, List<DMMetaColumn> inmeta) {
        if (expr == null || expr.length() == 0) return TRNode.TYPE_UNKNOWN;
        String s = expr.toLowerCase();
        if (s.equals("{")) return 50;
        if (s.equals("}")) return 51;
        if (s.equals("if") || s.startsWith("if(")) return 52;
        if (s.equals("elseif") || s.startsWith("elseif(")) return 53;
        if (s.equals("else")) return 54;
        if (s.equals("for") || s.startsWith("for(")) return 56;
        if (s.equals("while") || s.startsWith("while(")) return 57;
        if (s.equals("continue")) return 58;
        if (s.equals("break")) return 59;
        if (s.equals(":=")) return TRNode.TYPE_OP_ASSIGNEQUAL;
        if (s.length() >= 2 && s.charAt(0) == ':') return 60;
        if (s.equals("goto")) return 61;
        if (s.equals(";")) return 62;
        if (s.equals("var")) return 63;
        if (s.equals("+=")) return 64;
        if (s.equals("-=")) return 65;
        if (s.equals("*=")) return 66;
        if (s.equals("/=")) return 67;
        if (s.equals("%=")) return 68;
        if (s.equals("++")) return 69;
        if (s.equals("--")) return 70;
        if (s.equals("return") || s.startsWith("return(")) return 99;
        if (s.equals("==")) return TRNode.TYPE_OP_EQUAL;
        if (s.equals("and")) return TRNode.TYPE_OP_AND;
        if (s.equals("or")) return TRNode.TYPE_OP_OR;
        return getNodeType(expr, inmeta == null ? new ArrayList<DMMetaColumn>() : inmeta);
    }

    /**
     * True for the operator codes: arithmetic, comparison, logic and the assignments.
     */
    public static boolean isoperate(int type) {
        return (type >= TYPE_OP_ADD && type <= TYPE_OP_ASSIGNEQUAL) || (type >= 64 && type <= 70);
    }

    /**
     * This method initialize the node: parse the name, create stack, and
     * related variables. It only be called for first time.
     *
     * @param expr The name of expression node.
     * @throws DMTransformerException
     */
    public abstract void init(String expr) throws DMTransformerException;

    /**
     * This method initialize the node: parse the name, create stack, and
     * related variables. It only be called for first time.
     *
     * @param column
     * @param expr The name of expression node.
     * @param columnMetaInput
     * @param lookupPool
     * @param mapVariable
     * @throws DMTransformerException
     */
    public abstract void init(int column,String expr,List<DMMetaColumn> columnMetaInput,
            Map<String, Map<String, String>> lookupPool,
            Map<String, TRNodeObject> mapVariable) throws DMTransformerException;

    /**
     * As we extend the subclass of TRNode, we need transfortm the node to
     * recursions and cannot always use boolean to return. So we return its
     * child node.
     * oper() generating the tree node and return the child node. It is used
     * by doExpress() in TRExpression.
     *
     * @param stack
     * @param record
     * @return TRNode
     * @throws DMTransformerException
     */
    public abstract TRNode oper(Deque<Object> stack, IDMRecord record) throws DMTransformerException;

    /**
     * The base node prints as an empty string; the constant nodes override this to print their
     * value.
     */
    @Override
    public String toString() {
        return "";
    }


    public Object getValue() {
        return null;
    }

    public String getNodeTypeName() {
        switch (this.nodeType) {
            case TYPE_FUNCTION:
                return "FUNCTION";
            case TYPE_STRING:
                return "STRING";
            case TYPE_NUMBER_LONG:
                return "LONG";
            case TYPE_NUMBER_DOUBLE:
                return "DOUBLE";
            case TYPE_BOOLEAN:
                return "BOOLEAN";
            case TYPE_COLUMN:
                return "COLUMN";
            case TYPE_VARIABLE:
                return "VARIABLE";
            case TYPE_OP_ADD:
                return "OP_+";
            case TYPE_OP_MINUS:
                return "OP_-";
            case TYPE_OP_MULTIPLE:
                return "OP_*";
            case TYPE_OP_DIVIDE:
                // This label reads "OP_/E", not "OP_/".
                return "OP_/E";
            case TYPE_OP_MOD:
                return "OP_%";
            case TYPE_OP_EQUAL:
                return "OP_=";
            case TYPE_OP_NOTEQUAL:
                return "OP_!=";
            case TYPE_OP_GREATER:
                return "OP_>";
            case TYPE_OP_LESS:
                return "OP_<";
            case TYPE_OP_GREATEREQUAL:
                return "OP_>=";
            case TYPE_OP_LESSEQUAL:
                return "OP_<=";
            case TYPE_OP_AND:
                return "OP_&&";
            case TYPE_OP_OR:
                return "OP_||";
            case TYPE_OP_ASSIGNEQUAL:
                return "OP_@=";
            case TYPE_OP_DELIMITER:
                return "OP_,";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * The base class returns null for these numeric conversions; subclasses that hold values
     * override them.
     */
    public Long parseToLong() {
        return null;
    }

    public Double parseToDouble() {
        return null;
    }

    public boolean isString() {
        return false;
    }

    public boolean isDouble() {
        return false;
    }

    public boolean isLong() {
        return false;
    }

}
