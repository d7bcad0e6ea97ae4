/*
 * Runs SQL against a JDBC connection as a reader plugin that produces no records. `run` calls
 * `initialize` to read connection properties, run mode and SQL_STATEMENT, and to decide whether
 * the text is a new-style script. It then calls `open`, which connects and either parses the
 * script or creates a plain Statement. Next it runs `executeSQLAdv` or `executeSQL`. Its finally
 * block logs `execLogBuf`, closes the data queue's left end and calls `close`, which commits
 * pending work and closes the connection.
 */
package com.lanmeren.dm.executor;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.IDMPluginExecutor;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The Class DMSQLExecutor.
 */

public class DMSQLExecutor extends DMReader implements IDMPluginExecutor {
    /** The Constant log. */
    private static final Log log = Log.logFor(DMSQLExecutor.class);
    /** The JDBC driver class. */
    protected String jdbcDriverClass = null;
    /** The JDBC url. */
    protected String jdbcURL = null;
    /** The JDBC user. */
    protected String jdbcUser = null;
    /** The JDBC password. */
    protected String jdbcPassword = null;
    /** The JDBC DB type. */
    protected String jdbcDbType = null;
    /** The sql statement. */
    protected String sqlStatement = null;
    /** The db con. */
    protected Connection dbCon = null;
    /** The stmt. */
    protected Statement stmt = null;
    /** The execution log buffer. */
    protected StringBuffer execLogBuf = new StringBuffer();
    /** The parser */
    protected DMSQLScriptParser parser = null;
    /** the new script flag */
    private boolean bNewScript = false;
    // 1 = BEFORE, 2 = AFTER, 3 = WITHIN
    public int runMode = 1;

    /*
     * (non-Javadoc)
     * 
     * @see com.lanmeren.dm.core.DMReader#close()
     */
    protected void close() throws DMReaderException {
        try {
            // Returns at once when there is no open connection. Otherwise it commits pending work
            // when auto-commit is off, then closes. SQL errors are printed, not rethrown.
            if ((dbCon == null) || (dbCon.isClosed())) {
                return;
            }
            if (stmt != null) {
                stmt.close();
            }
            if (!dbCon.getAutoCommit()) {
                dbCon.commit();
            }
            dbCon.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanmeren.dm.core.DMReader#initialize()
     */
    public void initialize() throws DMReaderException {
        // Guarded by `initialized`, so repeat calls keep the first values read.
        if (initialized) {
            return;
        }
        // Each setting has a fallback key: JDBC_DRIVER_CLASS falls back to JDBC_DRIVER, USERID to
        // JDBC_USERID, and PASSWORD to JDBC_PASSWORD. PASSWORD is decrypted with the USERID value
        // read before that fallback is applied.
        jdbcDriverClass = prop.getProperty("JDBC_DRIVER_CLASS");
        if ((jdbcDriverClass == null) || (jdbcDriverClass.equals(""))) {
            jdbcDriverClass = prop.getProperty("JDBC_DRIVER");
        }
        jdbcURL = prop.getProperty("JDBC_URL");
        jdbcUser = prop.getProperty("USERID");
        jdbcPassword = prop.getPropertyDecrypt("PASSWORD", jdbcUser);
        jdbcDbType = prop.getProperty("JDBC_DBTYPE");
        if ((jdbcUser == null) || (jdbcUser.equals(""))) {
            jdbcUser = prop.getProperty("JDBC_USERID");
        }
        if ((jdbcPassword == null) || (jdbcPassword.equals(""))) {
            jdbcPassword = prop.getPropertyDecrypt("JDBC_PASSWORD", jdbcUser);
        }

        String stemp = prop.getProperty("RUN_MODE");
        // Case-insensitive, so "after" selects mode 2. A blank or unknown value keeps the default
        // of 1 (BEFORE).
        if (!StringUtil.isBlank(stemp)){
            if(stemp.equalsIgnoreCase("BEFORE")){
                runMode = 1;
            } else if(stemp.equalsIgnoreCase("AFTER")){
                runMode = 2;
            } else if(stemp.equalsIgnoreCase("WITHIN")){
                runMode = 3;
            }
        }
        
        // AFTER mode is rejected when a data queue is attached.
        if (dataQueue!=null && runMode == 2){
            throw new DMReaderException(Messages.getString("DMConfig.LoadReaderPlugin.IllegalRunMode"));
        }
        
        
        sqlStatement = prop.getProperty("SQL_STATEMENT");
        if ((sqlStatement == null) || (sqlStatement.equals(""))) {
            String s = Messages.getString("System.Initial.NoSQLStatement");
            DMReaderException ex = new DMReaderException(s);
            throw ex;
        }

        // Only old-style statements are logged here.
        bNewScript = isNewScript();
        if (!bNewScript) {
            String msg = "SQL Statement:" + sqlStatement;
            log.message(msg);
        }
        initialized = true;
    }

    private boolean isNewScript() {
        // A keyword counts only at the start of the text or right after a '\n', and only its first
        // occurrence is checked. For example, in "select 1 -- .if\n.if x" the first ".if" follows
        // a space, so that keyword does not mark a new script, even though a later line starts
        // with it. `indexOf` also matches prefixes, so a line starting ".endif" matches ".end".
        String script = sqlStatement.toLowerCase();
        // scripts starting with the trinity marker are always treated as new scripts
        if (script.startsWith("-- trinity")) {
            return true;
        }

        String[] cmd = DMSQLCommand.getCommandList();
        for (int i = 0; i < cmd.length; i++) {
            int idx = script.indexOf(cmd[i]);
            if (idx != -1) {
                if (idx == 0) {
                    return true;
                } else if (script.charAt(idx - 1) == '\n') {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanmeren.dm.core.DMReader#open()
     */
    protected void open() throws IOException, DMReaderException {
        // An empty driver class skips connecting and leaves `dbCon` null; a new-style script is
        // still parsed afterwards.
        if (!(jdbcDriverClass.equals(""))) {
            Driver driver = null;
            try {
                driver = DMPluginUtil.getDriver(jdbcDriverClass, jdbcDbType);
            } catch (Exception e) {
                e.printStackTrace();
                String s = Messages.getString("System.Initial.JDBCDriverLoadError", jdbcDriverClass);
                DMReaderException ex = new DMReaderException(s,e);
                throw ex;
            }
            try {
                dbCon = DMPluginUtil.connect(driver, jdbcURL, jdbcUser, jdbcPassword);
            } catch (SQLException e) {
                String s = Messages.getString("System.Initial.JDBCConnectError", jdbcURL);
                DMReaderException ex = new DMReaderException(s,e);
                throw ex;
            }
            // apply the DATABASE property as the connection catalog
            try {
                // A catalog that cannot be set is only logged and does not stop the run.
                String database = prop.getProperty("DATABASE");
                if (database != null) {
                    dbCon.setCatalog(database);
                }
            } catch (SQLException e) {
                log.error("Unable to set the DATABASE catalog: " + e.getMessage());
            }
        }
        if (dbCon != null) {
            try {
                // Auto-commit is forced on, so the commit steps guarded by `getAutoCommit` are
                // skipped unless something turns it off later. Errors from either setting are
                // ignored.
                dbCon.setAutoCommit(true);
                dbCon.setTransactionIsolation(Connection.TRANSACTION_NONE);
            } catch (SQLException e) {
                // ignore
            }
        }

        if (bNewScript) {
            parser = new DMSQLScriptParser(sqlStatement);
            try {
                // The script is parsed here, before any execution, so a syntax error fails `open`
                // as DMReaderException.
                parser.parse();
            } catch (DMException e) {
                DMReaderException ex = new DMReaderException(e);
                throw ex;
            }
        } else {
            if (dbCon != null) {
                try {
                    stmt = dbCon.createStatement();
                } catch (SQLException e) {
                    DMReaderException ex = new DMReaderException(e);
                    throw ex;
                }
            }
        }
    }

    /**
     * Runs an old-style script as ';'-separated statements, committing after each one when
     * auto-commit is off. The first failure rolls back and stops the run.
     */
    protected void executeSQL() throws DMReaderException {
        String sql = "";
        /*
         * old-style script, split the statement with ';'
         */
        execLogBuf.append("Execute SQL Statement:").append("\n");
        int cmdcnt = 0;
        int idx = 0;
        int start = 0;
        try {
            // Example for "a;b\;c;d": the first pass runs "a" and sets start to 2. The second pass
            // finds the ';' at 4, skips it because a backslash precedes it, and stops at 6, so
            // "b\;c" runs as "b;c". The third pass finds no ';' and runs "d". The fourth finds
            // only blank text and breaks. `cmdcnt` numbers each piece in the log.
            while (true) {
                cmdcnt++;
                idx = sqlStatement.indexOf(";", start);
                // A ';' after a backslash is part of the statement, not its end.
                while ((idx > 0) && (sqlStatement.charAt(idx - 1) == '\\')) {
                    idx = sqlStatement.indexOf(";", idx + 1);
                }
                // When no ';' remains after at least one split, any non-blank text after the
                // last ';' runs as the final statement, then the loop stops.
                if ((idx == -1) && (start != 0)) {
                    if (sqlStatement.substring(start).trim().length() == 0) {
                        break;
                    }
                    sql = sqlStatement.substring(start);
                    start = sqlStatement.length();
                } else if ((idx == -1) && (start == 0)) {
                    sql = sqlStatement;
                    start = sqlStatement.length();
                } else {
                    sql = sqlStatement.substring(start, idx);
                    start = idx + 1;
                }
                // Each "\;" in the piece is turned back into a literal ';'.
                sql = sql.replace("\\;", ";");
                sql = sql.trim();
                execLogBuf.append(sql).append("\n");
                try {
                    stmt.execute(sql);
                    execLogBuf.append(cmdcnt + "> " + "Command execute successful\n");
                } catch (SQLException e) {
                    try {
                        // After a failure the work is rolled back and the error text, SQL state
                        // and code are logged. The exception is then rethrown, which ends the loop
                        // and is wrapped as DMReaderException below.
                        dbCon.rollback();
                    } catch (SQLException ex) {
                        // ignore
                    }
                    execLogBuf.append(cmdcnt + "> " + "SQL execute failed\n");
                    String msg = e.getMessage() + ", " + "SQL State=" + e.getSQLState() + ", " + "Error Code=" + e.getErrorCode();
                    execLogBuf.append(msg).append("\n");
                    execLogBuf.append(e.getLocalizedMessage());
                    throw e;
                }
                if (dbCon != null && !dbCon.getAutoCommit()) {
                    dbCon.commit();
                }
            }
        } catch (SQLException e) {
            throw new DMReaderException(e);
        }
    }

    protected void executeSQLAdv() throws DMReaderException {
        // Runs the parsed script on the shared connection; passing this reader and its data queue
        // lets the script work with them. The exit code becomes 4 on DMException and 8 on
        // RuntimeException. Otherwise the script's own code is used.
        DMSQLScriptExecutor executor = new DMSQLScriptExecutor(parser.originalLine, parser.statement, dbCon);
        executor.setHostReader(this);
        executor.setDataQueue(dataQueue);

        int sqlexitcode = 0;
        try {
            sqlexitcode = executor.execute();
        } catch (DMException e) {
            sqlexitcode = 4; // execute fail
            log.error(e.getMessage());
            e.printStackTrace();
        } catch (RuntimeException e) {
            sqlexitcode = 8; // execute fail
            log.error(e.getMessage());
            e.printStackTrace();
        }
        execLogBuf.append("SQL Script Execution Log:\n");
        execLogBuf.append(executor.getLog());
        // Commits whatever the script left pending, whether it succeeded or not, when auto-commit
        // is off.
        if (dbCon != null) {
            try {
                if (!dbCon.getAutoCommit())
                    dbCon.commit();
            } catch (SQLException e) {
                throw new DMReaderException(e);
            }
        }
        // Codes from 4 to 8 are only recorded in `returnCode`; above 8 the run also fails. For
        // example, a script returning 12 sets `returnCode` to 12 and throws after its log is
        // appended and the commit is done.
        if (sqlexitcode >= 4) {
            this.returnCode = sqlexitcode;
        }
        if (sqlexitcode > 8) {
            throw new DMReaderException("SQL Statement exit code with " + sqlexitcode);
        }
    }

    public String getDataSourceType() {
        return "db";
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.lanmeren.dm.core.DMReader#run()
     */
    public void run() {
        /*
         * initialize parameter
         */
        try {
            // If initialization fails, the queue's right end is closed and `run` returns without
            // connecting, so the finally block below does not run.
            if (!(initialized)) {
                initialize();
            }
        } catch (DMReaderException ex) {
            String msg = Messages.getString("System.Initial.Error", getName());
            log.error(msg, ex);
            if (dataQueue != null) {
                dataQueue.closeRightEnd();
            }
            return;
        }
        startProcessTime = System.currentTimeMillis();
        try {
            // Any exception from connecting, parsing or executing is logged and passed to
            // `setError` instead of propagating.
            open();
            if (bNewScript) {
                executeSQLAdv();
            } else {
                executeSQL();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            log.message("Set executor return code = 101");
            setError(e);
        } finally {
            // Runs on success and failure alike, so the execution log is always written and the
            // queue's left end always closed.
            log.message(execLogBuf.toString());
            if (dataQueue != null) {
                dataQueue.closeLeftEnd();
            }
            try {
                close();
            } catch (DMReaderException e) {
                setError(e);
                String error = Messages.getString("DMReader.ExceptionMessage", getName(), e.getMessage());
                log.error(error, e);
            }
        }
        endProcessTime = System.currentTimeMillis();
    }

    @Override
    protected IDMRecord getNextRecord() throws IOException, DMReaderException {
        return null;
    }

    @Override
    protected boolean hasNext() throws DMReaderException {
        return false;
    }

    @Override
    public int getRunMode() {
        return runMode;
    }
}
