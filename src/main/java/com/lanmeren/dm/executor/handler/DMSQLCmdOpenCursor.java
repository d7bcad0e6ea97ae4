/*
 * Implements .opencursor: the first word names a variable starting with @, and the rest is a SQL
 * query. The query is wrapped in a DMSQLCursorIterator on the executor's connection and stored in
 * the bindings under the name without @.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLCursorIterator;
import com.lanmeren.dm.executor2.DMSQLIterator;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

/**
 * 游标命令处理器<br>
 * 语法：.opencursor @cursorname select * from test<br>
 */
public class DMSQLCmdOpenCursor extends DMSQLCmdHandler implements IDMSQLCmdHandler {

    @Override
    public String getName() {
        return ".opencursor";
    }

    @Override
    public String readContent(DMSQLScriptParser parser) {
        // The parser's rest-of-line and the following SQL statement are joined with a space, so
        // the variable name comes first and the SQL follows it.
        return parser.getRestContent() + " " + parser.getSQLStatement();
    }

    @Override
    public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        // 分拆变量名和SQL语句，格式为，第一个词是变量名，后面是SQL语句
        String[] sa = content.split(" ", 2);
        // Example: @c select * from t splits into @c and select * from t. Only the first space
        // separates, so the SQL keeps its own spacing.
        String cursorName = sa[0];
        if(!cursorName.startsWith("@")) {
            String msg = "The variable name must be started with @. at line " + line + "\n" + content;
            DMException ex = new DMException(msg);
            throw ex;
        }
        // 创建执行结果游标
        String sql = sa[1];
        // The executor's fetch size setting is handed to the iterator along with the connection.
        DMSQLIterator res = new DMSQLCursorIterator(context.dbcon, sql, context.settingFetchSize);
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
