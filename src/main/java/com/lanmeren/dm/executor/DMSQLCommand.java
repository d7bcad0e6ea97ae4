/*
 * Models one parsed script command: its type code, text and the script lines it spans, plus the
 * keyword table that marks a script as a control script. `isControlCommand` checks one lowercased
 * word against `cmdList`. `isEnterScope` and `isLeaveScope` classify types as opening or closing a
 * block: ELSEIF and ELSE do both, closing the previous branch and opening their own. Entries in
 * `cmdList` are matched only by text, and their order does not follow the CMD_TYPE_ values:
 * ".commit" is first, and ".set" sits between ".rollback" and ".var".
 */
package com.lanmeren.dm.executor;

public class DMSQLCommand {
    /**
     * Type codes stored in `type` and compared by `isEnterScope`, `isLeaveScope` and `toString`.
     */
    public static final int CMD_TYPE_COMMENT = 0;
    public static final int CMD_TYPE_SQL = 1;
    public static final int CMD_TYPE_SET = 2;
    public static final int CMD_TYPE_IF = 3;
    public static final int CMD_TYPE_ELSEIF = 4;
    public static final int CMD_TYPE_ELSE = 5;
    public static final int CMD_TYPE_ENDIF = 6;
    public static final int CMD_TYPE_EXEC = 7;
    public static final int CMD_TYPE_GOTO = 8;
    public static final int CMD_TYPE_LABEL = 9;
    public static final int CMD_TYPE_OUTPUT = 10;
    public static final int CMD_TYPE_PRINT = 11;
    public static final int CMD_TYPE_QUIT = 12;
    public static final int CMD_TYPE_COMMIT = 13;
    public static final int CMD_TYPE_ROLLBACK = 14;
    public static final int CMD_TYPE_VAR = 15;
    public static final int CMD_TYPE_SCRIPT = 16;
    public static final int CMD_TYPE_OSCMD = 17;
    public static final int CMD_TYPE_OUTFILE = 18;
    public static final int CMD_TYPE_CLOSEFILE = 19;
    public static final int CMD_TYPE_OPENCURSOR = 20;
    public static final int CMD_TYPE_FOR = 21;
    public static final int CMD_TYPE_END = 22;
    public static final int CMD_TYPE_OPENFILE = 23;
    public static final int CMD_TYPE_EXPORT = 24;
    public static final int CMD_TYPE_METADATA = 25;

    /**
     * Keywords recognised as control commands; two carry a '#' prefix instead of '.'.
     * `DMSQLExecutor.isNewScript` also scans a script for these to decide whether it is a
     * new-style script. `getCommandList` returns this same array, not a copy, so a change made
     * through either is seen by every caller.
     */
    public static String[] cmdList = new String[]{".commit", "#sql", "#set", ".if", ".elseif", ".else", ".endif", ".exec", ".goto",
            ".label", ".output", ".print", ".quit", ".rollback", ".set", ".var", ".script", ".os", ".outfile",
            ".closefile", ".opencursor", ".for", ".end", ".openfile", ".export", ".metadata"};

    private int type = 0;
    private int line = 0;
    /**
     * Last script line of the command, set only by the constructor; `toString` prints only the
     * first line.
     */
    private int endline = 0;
    private String content = "";

    public DMSQLCommand(String content, int type, int line, int endline) {
        super();
        this.content = content;
        this.type = type;
        this.line = line;
        this.endline = endline;
    }

    public static String[] getCommandList() {
        return cmdList;
    }

    public int getEndLine() {
        return endline;
    }

    public int getLine() {
        return line;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    /**
     * Content is the only field that can change after construction.
     */
    public void setContent(String value) {
        this.content = value;
    }

    /**
     * Lowercases the argument before comparing, so ".IF" matches ".if". The whole string must
     * equal an entry, so ".if x" or ".if " does not match. A null argument throws
     * NullPointerException.
     */
    public static boolean isControlCommand(String command) {
        command = command.toLowerCase();
        for (int i = 0; i < cmdList.length; i++) {
            if (command.equals(cmdList[i])) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnterScope() {
        switch (type) {
            case CMD_TYPE_IF:
                return true;
            case CMD_TYPE_ELSEIF:
                return true;
            case CMD_TYPE_ELSE:
                return true;
            case CMD_TYPE_FOR:
                return true;
            default:
                return false;
        }
    }

    public boolean isLeaveScope() {
        switch (type) {
            case CMD_TYPE_ENDIF:
                return true;
            case CMD_TYPE_ELSEIF:
                return true;
            case CMD_TYPE_ELSE:
                return true;
            case CMD_TYPE_END:
                return true;
            default:
                return false;
        }
    }

    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("LINE ").append(line).append(":");
        if (type == CMD_TYPE_SQL) {
            sbuf.append("SQL");
        } else if (type == CMD_TYPE_SET) {
            sbuf.append("SET");
        } else if (type == CMD_TYPE_IF) {
            sbuf.append("IF");
        } else if (type == CMD_TYPE_ELSEIF) {
            sbuf.append("ELSEIF");
        } else if (type == CMD_TYPE_ENDIF) {
            sbuf.append("ENDIF");
        } else if (type == CMD_TYPE_EXEC) {
            sbuf.append("EXEC");
        } else if (type == CMD_TYPE_GOTO) {
            sbuf.append("GOTO");
        } else if (type == CMD_TYPE_LABEL) {
            sbuf.append("LABEL");
        } else if (type == CMD_TYPE_PRINT) {
            sbuf.append("PRINT");
        } else if (type == CMD_TYPE_QUIT) {
            sbuf.append("QUIT");
        } else if (type == CMD_TYPE_COMMIT) {
            sbuf.append("COMMIT");
        } else if (type == CMD_TYPE_ROLLBACK) {
            sbuf.append("ROLLBACK");
        } else if (type == CMD_TYPE_VAR) {
            sbuf.append("VAR");
        } else if (type == CMD_TYPE_SCRIPT) {
            sbuf.append("SCRIPT");
        } else if (type == CMD_TYPE_OSCMD) {
            sbuf.append("OS CMD");
        } else if (type == CMD_TYPE_OUTFILE) {
            sbuf.append("OUTFILE");
        }  else if (type == CMD_TYPE_CLOSEFILE) {
            sbuf.append("CLOSEFILE");
        } else if (type == CMD_TYPE_OPENCURSOR) {
            sbuf.append("OPENCURSOR");
        } else if (type == CMD_TYPE_FOR) {
            sbuf.append("FOR");
        } else if (type == CMD_TYPE_END) {
            sbuf.append("END");
        } else if (type == CMD_TYPE_OPENFILE) {
            sbuf.append("OPENFILE");
        }
        sbuf.append("-").append(content);
        return sbuf.toString();
    }
}
