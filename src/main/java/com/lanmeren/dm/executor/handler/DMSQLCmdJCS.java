/*
 * Runs the external jcscmd tool as an operating-system command. It locates jcscmd.jar, wraps the
 * script arguments into a java -jar command line with a fixed config file, and runs it through
 * DMSQLOSCommand. The exit code and elapsed time are recorded in the executor. Unlike .os, the
 * text is passed on without variable replacement.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLOSCommand;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

import java.io.File;

/**
 * JCS命令处理器
 * 命令语法：
 * .jcscmd command arg0 arg1
 * 例如：
 * .jcscmd pushjob rule.xml
 */
public class DMSQLCmdJCS extends DMSQLCmdHandler implements IDMSQLCmdHandler {

    @Override
    public String getName() {
        return ".jcscmd";
    }

    @Override
    public String readContent(DMSQLScriptParser parser) {
        return parser.getRestContent();
    }

    @Override
    public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        try {
            long timeBegin = 0, timeEnd = 0;
            String jarPath = null;
            // Both paths are relative to the working directory. bin/jcscmd.jar is tried first,
            // then jcscmd.jar; when neither exists, the DMException thrown here is wrapped again
            // by the catch below.
            String path1 = "bin"+File.separator+"jcscmd.jar";
            String path2 = "jcscmd.jar";
            if(new File(path1).exists()) {
                jarPath = path1;
            }
            else if(new File(path2).exists()) {
                jarPath = path2;
            }
            else
                throw new DMException("jcscmd.jar not found in JCSAgent/bin directory!");
            // Example: content pushjob rule.xml with the jar in bin gives java -jar bin/jcscmd.jar
            // pushjob rule.xml -config cfg/jcscmd.conf, using the platform's separator.
            content = "java -jar " + jarPath + " " + content + " -config cfg/jcscmd.conf";
            DMSQLOSCommand command = new DMSQLOSCommand(content);
            timeBegin = System.currentTimeMillis();
            int exit = command.exec();
            timeEnd = System.currentTimeMillis();
            // The exit code is only stored in cmdexitcode; a non-zero value neither raises an
            // error nor stops the script.
            context.cmdexitcode = exit;
            long timeElapsed = timeEnd - timeBegin;
            String elapsedTime = context.getElapsedTime(timeElapsed);
            // 记录日志
            if(context.settingEcho >= 1) {
                context.log(">>>Execute JCS command exit code=").append(exit).append(". Elapsed time: ").append(elapsedTime).append("\n");
            }
            // At echo level 3 or higher the command's captured output is logged as well.
            if(context.settingEcho >= 3) {
                context.log(command.getOutputLog()).append("\n");
            }
        }
        catch(Exception e) {
            throw new DMException(e);
        }
        // p advances only when nothing above threw.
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
