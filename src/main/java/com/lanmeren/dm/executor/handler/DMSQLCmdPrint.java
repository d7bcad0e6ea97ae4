/*
 * Implements .print: the current variables are bound into the executor's script engine, then the
 * expression is normalised and evaluated. The result is logged at echo level 1 or higher.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

/**
 * 变量打印命令<br>
 * 可以打印表达式值<br>
 */
public class DMSQLCmdPrint extends DMSQLCmdHandler implements IDMSQLCmdHandler {

    public DMSQLCmdPrint() {
    }

    @Override
    public String getName() {
        return ".print";
    }

    @Override
    public String readContent(DMSQLScriptParser parser) {
        return parser.getRestContent();
    }

    @Override
    public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        // Binding runs before evaluation, so the expression sees the variables' present values.
        context.bindingVariable();
        try {
            content = converVariableToLower(content);
            // The normalised text from pure gets a trailing semicolon before it is passed to eval.
            String script = pure(content) + ";";
            Object ret = context.engine.eval(script);
            // 记录日志
            if(context.settingEcho >= 1) {
                context.log(">>>").append(String.valueOf(ret)).append("\n");
            }
        }
        catch(Exception e) {
            // On failure, errorcode becomes 4 and the stack trace is printed. Only the message is
            // kept in the rethrown DMException, and p is not advanced.
            context.errorcode = 4;
            e.printStackTrace();
            DMException ex = new DMException(e.getMessage());
            throw ex;
        }
        context.p++;
    }

    @Override
    public boolean isEnterScope() {
        return false;
    }

    @Override
    public boolean isLeaveScope() {
        return false;
    }
}
