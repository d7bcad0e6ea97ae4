/*
 * Implements .if: each run opens a new binding scope and evaluates the condition through the
 * executor. If the condition holds, execution falls into the next statement; otherwise p jumps to
 * the next .elseif, .else or .endif at the same level. Because isEnterScope returns true, scanners
 * such as the goto search count an .if as opening a nesting level.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

/**
 * if语句命令，简单的if语法实现
 *
 */
public class DMSQLCmdIf extends DMSQLCmdHandler implements IDMSQLCmdHandler {
    public DMSQLCmdIf() {
    }

    @Override
    public String getName() {
        return ".if";
    }

    @Override
    public String readContent(DMSQLScriptParser parser) {
        return parser.getRestCondition();
    }

    /*
     * 如果条件判断为true，则p++，下次继续执行if语句下一个语句。
     * 如果条件判断为false，则p跳转到同级的下一个.elseif/.else/.endif语句。
     */
    @Override
    public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        // The scope is opened before evaluation, so the #if result below is stored in this block's
        // own scope rather than in the enclosing one.
        context.bindings.enterScope();
        content = converVariableToLower(content);
        boolean bret = context.evalCondition(line, content);
        // 用本层的内部变量记录if语句判断结果
        context.bindings.var("#if", bret);
        if(bret) { //条件满足则继续处理
            context.p++;
            return;
        }
        // On a false condition p moves onto the branch command itself rather than past it, so that
        // command is what runs next.
        context.p = findNextIfStatement(context);
        if(context.p == -1) { //没有找到后面的elseif/else/endif语句，错误
            DMException ex = new DMException("Unable to find next condition when execute at line " + line);
            throw ex;
        }
        if(context.settingEcho >= 1) {
            context.log(">>>Skip above script.\n");
        }
    }

    @Override
    public boolean isEnterScope() {
        return true;
    }

    @Override
    public boolean isLeaveScope() {
        return false;
    }

    static int findNextIfStatement(DMSQLScriptExecutor context) {
        return context.findCmdAtSameLevel(1, DMSQLCmdElseIf.class, DMSQLCmdElse.class, DMSQLCmdEndIf.class);
    }

    static int findEndIfStatement(DMSQLScriptExecutor context) {
        return context.findCmdAtSameLevel(1, DMSQLCmdEndIf.class);
    }
}
