/*
 * Implements .label, a marker that does nothing at run time but step p to the next statement. Its
 * content is the target name that the .goto handler finds by checking each statement's handler
 * type and comparing content case-insensitively.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

/**
 * 标签命令
 */
public class DMSQLCmdLabel extends DMSQLCmdHandler implements IDMSQLCmdHandler {

    public DMSQLCmdLabel() {
    }

    @Override
    public String getName() {
        return ".label";
    }

    @Override
    public String readContent(DMSQLScriptParser parser) {
        return parser.getRestContent();
    }

    /*
     * 不需要任何处理，直接++即可
     */
    @Override
    public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        context.p++;
    }

    @Override
    public boolean isEnterScope() {
        // Labels neither open nor close a level, so they never change the goto search's nesting
        // count.
        return false;
    }

    @Override
    public boolean isLeaveScope() {
        return false;
    }
}
