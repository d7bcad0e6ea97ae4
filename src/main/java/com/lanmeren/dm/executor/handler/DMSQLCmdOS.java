/*
 * Implements .os: script variables in the rest of the line are replaced, and the result runs as an
 * operating-system command through DMSQLOSCommand. The exit code and elapsed time are stored in
 * the executor and logged according to the echo setting.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLOSCommand;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

/**
 * OS命令处理器
 * 命令语法：
 * .os command arg0 arg1
 * 例如：
 * .os ls
 */
public class DMSQLCmdOS extends DMSQLCmdHandler implements IDMSQLCmdHandler {

    @Override
    public String getName() {
        return ".os";
    }

    @Override
    public String readContent(DMSQLScriptParser parser) {
        return parser.getRestContent();
    }

    @Override
    public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        try {
            long timeBegin = 0, timeEnd = 0;
            // 对变量进行替换处理装入命令
            content = replaceVar(context, content);
            DMSQLOSCommand command = new DMSQLOSCommand(content);
            timeBegin = System.currentTimeMillis();
            int exit = command.exec();
            timeEnd = System.currentTimeMillis();
            // The exit code lands only in cmdexitcode; a failing command does not stop the script.
            context.cmdexitcode = exit;
            long timeElapsed = timeEnd - timeBegin;
            String elapsedTime = context.getElapsedTime(timeElapsed);
            // 记录日志
            if(context.settingEcho >= 1) {
                context.log(">>>Execute os command exit code=").append(exit).append(". Elapsed time: ").append(elapsedTime).append("\n");
            }
            // At echo level 3 or above the command's captured output is logged too.
            if(context.settingEcho >= 3) {
                context.log(command.getOutputLog()).append("\n");
            }
        }
        catch(Exception e) {
            // Any failure, including a failed variable replacement or process start, becomes a
            // DMException, and p is not advanced.
            throw new DMException(e);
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
