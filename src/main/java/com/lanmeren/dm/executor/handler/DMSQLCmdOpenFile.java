/*
 * Implements .openfile: the line is split into an @ variable name and a file name, and surrounding
 * quotes are stripped. Script variables in the name are then replaced, and a DMSQLFileIterator
 * over that file is bound to the variable name without @.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLFileIterator;
import com.lanmeren.dm.executor2.DMSQLIterator;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

/**
 * 脚本命令处理器，处理命令.openfile @name filename<br>
 * 参数文件名中可以含有变量
 */
public class DMSQLCmdOpenFile extends DMSQLCmdHandler implements IDMSQLCmdHandler {

    @Override
    public String getName() {
        return ".openfile";
    }

    @Override
    public String readContent(DMSQLScriptParser parser) {
        return parser.getRestContent();
    }

    @Override
    public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        // 分拆变量名和文件名，格式为，第一个词是变量名，后面是文件名
        String[] sa = content.split("[\\s]+", 2);
        // Splitting on runs of whitespace with a limit of 2 keeps spaces inside the file name. For
        // example, @f "my data.txt" gives @f and "my data.txt".
        String cursorName = sa[0];
        if(!cursorName.startsWith("@")) {
            String msg = "The variable name must be started with @. at line " + line + "\n" + content;
            DMException ex = new DMException(msg);
            throw ex;
        }
        // The name check runs first, so a line holding only a name reaches the missing-file
        // message only when that name starts with @.
        if(sa.length != 2) {
            String msg = "File name missing at line " + line + "\n" + content;
            DMException ex = new DMException(msg);
            throw ex;
        }
        String src = sa[1].trim();
        // 源文件名如果使用了引号，则解析出文件名
        if(src.startsWith("'") || src.startsWith("\"")) {
            // Each end is stripped on its own and the quote kinds need not match, so 'a.txt" also
            // becomes a.txt.
            src = src.substring(1);
        }
        if(src.endsWith("'") || src.endsWith("\"")) {
            src = src.substring(0, src.length() - 1);
        }
        // 对变量进行替换处理
        try {
            // Replacement happens after quote stripping, so variables may sit inside a quoted
            // name; any failure surfaces as a DMException.
            src = replaceVar(context, src);
        }
        catch(Exception e) {
            throw new DMException(e);
        }
        // 创建文件游标
        DMSQLIterator res = new DMSQLFileIterator(src);
        // 放入变量中
        context.bindings.var(cursorName.substring(1), res);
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
