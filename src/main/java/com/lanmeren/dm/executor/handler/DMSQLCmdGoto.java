/*
 * Implements the .goto command: the rest of the line is a label name, and execute moves the
 * executor's statement pointer p onto the matching .label statement found by a forward scan of the
 * parsed statement list. Nesting is tracked through each handler's isEnterScope and isLeaveScope
 * flags. A label only counts at the goto's own level, and stepping out of an enclosing block
 * during the scan pops a binding scope so the variables match the new position.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLCommand;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

/**
 * 标签跳转命令
 * 命令语法：
 * .goto label
 */
public class DMSQLCmdGoto extends DMSQLCmdHandler implements IDMSQLCmdHandler {

    public DMSQLCmdGoto() {
    }

    @Override
    public String getName() {
        return ".goto";
    }

    @Override
    public String readContent(DMSQLScriptParser parser) {
        return parser.getRestContent();
    }

    /*
     * 跳转到后面同级的label语句处继续执行
     */
    @Override
    public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        // 从当前位置向后寻找label
        context.p = findLabel(context.p, content, context);
        // findLabel returns -1 in two cases: no matching label follows the goto, or the match sits
        // inside a nested block. Either way the goto fails with an exception naming the source
        // line.
        if(context.p == -1) {
            DMException ex = new DMException("Can not find label " + content + " when execute goto at line " + line);
            throw ex;
        }
        if(context.settingEcho >= 1) {
            context.log(">>>Goto label: " + content + "\n");
        }
    }

    @Override
    public boolean isEnterScope() {
        return false;
    }

    @Override
    public boolean isLeaveScope() {
        return false;
    }

    /**
     * 查找指定的label语句
     * @param statementIndex
     * @return
     */
    private int findLabel(int statementIndex, String label, DMSQLScriptExecutor context) {
        // level counts the blocks opened after the goto that are not yet closed. The search starts
        // at statementIndex + 1, so a label placed before the goto is never reached.
        int level = 0;
        for(int i = statementIndex + 1; i < context.statement.size(); i++) {
            DMSQLCommand cmd = context.statement.get(i);
            IDMSQLCmdHandler handler = cmd.getHandler();
            if(handler instanceof DMSQLCmdLabel) {
                // Names compare case-insensitively, so .goto END matches .label end.
                if(cmd.getContent().equalsIgnoreCase(label)) {
                    // Example: .goto x, then .if ..., then .label x leaves level at 1 when the
                    // label is reached. The jump into the if body is refused with errorcode and
                    // exitcode 4.
                    if(level > 0) {
                        context.errorcode = 4;
                        context.exitcode = 4;
                        context.log(">>>Goto Error: Invalid target location!\n");
                        return -1;
                    }
                    // p lands on the label itself, and DMSQLCmdLabel.execute then just steps past
                    // it.
                    return i;
                }
            }
            else {
                if(handler.isEnterScope()) {
                    level++;
                }
                if(handler.isLeaveScope()) {
                    // A leave-scope command at level 0 closes a block that encloses the goto. The
                    // jump skips that command, so its binding scope is popped here. The pop
                    // happens during the scan even if no label is found afterwards.
                    if(level == 0) {
                        context.bindings.leaveScope();
                    }
                    else
                        level--;
                }
            }
        }
        return -1;
    }
}
