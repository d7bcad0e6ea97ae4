/*
 * Implements .output: a SQL query runs on the executor's connection, and each row is pushed onto
 * the executor's data queue as a DMRecord of column strings. Rows are counted in recordcnt and
 * reported to the host reader and DMContext. Queue and prepare problems set errorcode 4 and
 * return, after which execute calls breakProcessing instead of advancing p. Query errors also set
 * exitcode and sqlstate. The finally block commits when auto-commit is off and closes the result
 * set and statement.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;
import com.lanmeren.util.Messages;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 执行SQL查询语句并将结果输出到数据队列的命令处理器
 * 命令语法：
 * .output sql;
 */
public class DMSQLCmdOutput extends DMSQLCmdHandler implements IDMSQLCmdHandler {

    @Override
    public String getName() {
        return ".output";
    }

    @Override
    public String readContent(DMSQLScriptParser parser) {
        return parser.getSQLStatement();
    }

    @Override
    public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        try {
            executeOutputQuery(content, context);
            // executeOutputQuery reports most problems through errorcode rather than by throwing.
            // Any non-zero code here stops the script via breakProcessing and leaves p unchanged.
            if (context.errorcode != 0) {
                context.breakProcessing();
                return;
            }
        }
        catch(Exception e) {
            // Exceptions that do escape, such as the DMReaderException from putIntoQueue, are
            // wrapped and also leave p unchanged.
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

    /**
     * 首先要将SQL中变量替换掉<br>
     * 执行SQL，将返回的每一行创建为IDMRecord对象，输出到数据队列中
     * @param content
     * @param context
     * @throws DMException
     */
    private void executeOutputQuery(String content, DMSQLScriptExecutor context) throws DMException {
        long timeBegin, timeEnd;
        DMQueue dataQueue = context.dataQueue;
        // These early returns come before the query, so no rows are counted and no commit is
        // attempted.
        if (dataQueue == null) {
            // 记录日志
            context.log(">>> ERROR - Output data queue is null.\n");
            context.errorcode = 4;
            return;
        } else if (dataQueue.isRightEndClosed()) {
            // 记录日志
            context.log(">>> ERROR - Output data queue's right end is closed.\n");
            context.errorcode = 4;
            return;
        }
        timeBegin = 0;
        timeEnd = 0;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ResultSetMetaData rsMeta = null;
        int retrieveCols = 0;
        boolean initError = false;
        try {
            content = context.replaceSQL(content);
            // A forward-only, read-only statement lets rows be read in one pass. A driver that
            // rejects setFetchSize is tolerated, and the statement runs without that setting.
            pstmt = context.dbcon.prepareStatement(content, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            try {
                pstmt.setFetchSize(context.settingFetchSize);
            }
            catch(SQLException e) {
            }
        } catch(SQLException e) {
            initError = true;
            // 记录日志
            context.log(">>> ERROR - " + e.getMessage() + "\n" + "SQL = " + content + "\n");
            context.errorcode = 4;
            return;
        } finally {
            // initError is set only when prepare fails, so this block closes the statement only on
            // that path; on success it stays open for the query below.
            if(initError && null != pstmt) {
                try {
                    pstmt.close();
                }
                catch (SQLException ex) {
                }
            }
        }
        timeBegin = System.currentTimeMillis();
        try {
            rs = pstmt.executeQuery();
            rsMeta = rs.getMetaData();
            retrieveCols = rsMeta.getColumnCount();
            // recordcnt restarts at 0 for each query, and the host reader, when present, sees the
            // running count after every row.
            context.recordcnt = 0;
            while (rs.next()) {
                context.recordcnt++;
                if (context.hostReader != null) {
                    context.hostReader.setRecordCount(context.recordcnt);
                }
                IDMRecord dmrecord = new DMRecord();
                // JDBC column indexes start at 1, so the loop runs from 1 to retrieveCols; a SQL
                // NULL becomes a null entry through getString.
                for (int i = 1; i <= retrieveCols; i++) {
                    String obj = rs.getString(i);
                    dmrecord.addData(obj);
                }
                putIntoQueue(dmrecord, dataQueue);
            }
            timeEnd = System.currentTimeMillis();
            long timeElapsed = timeEnd - timeBegin;
            String elapsedTime = context.getElapsedTime(timeElapsed);
            // 记录日志
            if(context.settingEcho >= 1) {
                context.log(">>>Elapsed time: ").append(elapsedTime).append(", Record Count=" + context.recordcnt + "\n");
            }
            context.errorcode = 0;
            // exitcode is raised to 0 only when it is not positive, so a positive code set by an
            // earlier command survives a successful query.
            if(context.exitcode<=0) {
                context.exitcode = 0;
            }
        } catch (SQLException e) {
            timeEnd = System.currentTimeMillis();
            long timeElapsed = timeEnd - timeBegin;
            String elapsedTime = context.getElapsedTime(timeElapsed);
            // 记录日志
            if(context.settingEcho >= 1) {
                context.log(">>>Elapsed time: ").append(elapsedTime).append("\n");
            }
            context.sqlstate = e.getSQLState();
            context.errorcode = 4;
            context.exitcode = 4;
            String msg = ">>>" + e.getMessage() + ", SQL State=" + e.getSQLState() + ", Error Code=" + e.getErrorCode();
            context.log(msg).append("\n");
            // Drivers may chain further exceptions, and each one is logged with its own SQL state
            // and error code.
            for(SQLException nextex = e.getNextException(); nextex != null; nextex=nextex.getNextException()) {
                String nextmsg = ">>>" + nextex.getMessage() + ", SQL State=" + nextex.getSQLState() + ", Error Code=" + nextex.getErrorCode();
                context.log(nextmsg).append("\n");
            }
            context.errorcode = 4;
            return;
        }
        finally{
            // Rows counted before a failure are still added to the global read total.
            DMContext.addRecordRead(context.recordcnt);
            try {
                // Commit runs even for this read-only query when auto-commit is off, and its
                // failure is only printed, never reported.
                if (!context.dbcon.getAutoCommit())
                    context.dbcon.commit();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException ex) {
                }
            }
        }

    }

    /**
     * DMQueue.add returning -1 counts as an error only when the queue's right end is closed;
     * otherwise the -1 is just returned, and the caller here does not use it.
     */
    protected int putIntoQueue(Object record, DMQueue dataQueue) throws DMReaderException {
        int r = dataQueue.add(record);
        if (r == -1 && dataQueue.isRightEndClosed()) {
            String s = Messages.getString("DMReader.11");
            DMReaderException e = new DMReaderException(s);
            throw e;
        }
        return r;
    }
}
