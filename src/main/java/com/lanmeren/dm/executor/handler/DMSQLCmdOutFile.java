/*
 * Implements .outfile: after variable replacement, the argument line is split into words,
 * honouring quotes and backslash escapes. The words are read as a filename, an optional charset
 * and an optional append or overwrite flag. They are used to open the executor's shared
 * DMSQLOutFile, which is created on first use and kept for later .outfile commands. A failed open
 * raises a DMException and leaves p unchanged.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLOutFile;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 输出文件命令<br>
 * 参数：filename [charset [append|overwrite]]
 */
public class DMSQLCmdOutFile extends DMSQLCmdHandler implements IDMSQLCmdHandler {

    public DMSQLCmdOutFile() {
    }

    @Override
    public String getName() {
        return ".outfile";
    }

    @Override
    public String readContent(DMSQLScriptParser parser) {
        return parser.getRestContent();
    }

    @Override
    public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        try {
            // 对变量进行替换处理，再打开输出文件
            content = replaceVar(context, content);
            // Every exception from parsing or opening is wrapped as a DMException, and p is not
            // advanced. This includes an empty argument list, where cmds.get(0) has no element.
            executeOutfile(line, content, context);

        }
        catch(Exception e) {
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
     * 执行输出文件命令<br>
     * filename [charset [append]]<br>
     * 中括号内均为可选参数，charset值可省略，默认为utf8，
     * append值有两种可能：append（追加）和overwrite（覆盖），
     * 可省略，默认为overwrite
     * @param content
     */
    private void executeOutfile(int line, String content, DMSQLScriptExecutor context) throws DMException {
        // 初始化context中的outfile
        if(context.outfile == null) {
            // The output file object is created once and kept in the executor, so each later
            // .outfile calls open on the same object.
            context.outfile = new DMSQLOutFile();
        }
        List<String> cmds = getCmdList(content);
        String filename = cmds.get(0);
        String charset = "utf8";
        boolean append = false;
        // Example: out.csv gbk append gives charset gbk and append true, while out.csv alone gives
        // utf8 and overwrite.
        if(cmds.size() >= 2) charset = cmds.get(1);
        if(cmds.size() >= 3) {
            String s = cmds.get(2).toLowerCase();
            // The flag is compared case-insensitively; any third word other than append or
            // overwrite is ignored and leaves overwrite in effect.
            if(s.equals("append")) append = true;
            else if(s.equals("overwrite")) append = false;
        }
        boolean bret = context.outfile.open(filename, charset, append);
        if(context.settingEcho >= 2) {
            if(bret) context.log(">>>Open output file succeed.\n");
            else context.log(">>>Open output file failed.\n");
        }
        // The failure exception is thrown at every echo level; the log line above appears only at
        // echo level 2 or higher.
        if(!bret) {
            throw new DMException("Open output file " + filename + " failed.");
        }
    }

    /**
     * 将输入的语句通过空格拆分，并去除可能存在的引号。
     * 例如 abc "hel lo"
     * 得到的cmdArgs = ["abc", "hel lo"]<br>
     * 以双引号或者单引号开头，以相同的引号结尾的部分作为一个整体参数<br>
     * 引号内可以使用反斜杠\对引号和反斜杠进行转义
     * @param str
     * @return
     */
    private List<String> getCmdList(String str) {
        List<String> cmdArgs = new ArrayList<String>();
        StringBuffer sbuf = new StringBuffer();
        // bFlag and quotechar record whether a quoted section is open and which quote closes it.
        // Inside single quotes, for example, a double quote is kept as plain text.
        boolean bFlag = false; // false表示当前不在引号内
        char quotechar = ' ';
        for(int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if(bFlag) { // 当前在引号内
                if(ch == quotechar) { // 出引号
                    // The closing quote ends a word even when it is empty, so "" yields an
                    // empty-string argument.
                    cmdArgs.add(sbuf.toString());
                    sbuf = null;
                    sbuf = new StringBuffer();
                    bFlag = false;
                }
                else {
                    // Inside quotes, a backslash before ', " or \ is dropped and the next
                    // character is kept, so the quoted text a\"b gives a"b. Before any other
                    // character the backslash stays.
                    if(ch == '\\' && i < str.length() - 1) {
                        //考虑对引号转义问题
                        char ch1 = str.charAt(i + 1);
                        if(ch1 == '\'' || ch1 == '"' || ch1 == '\\') {
                            i = i + 1;
                            if(ch1 == '\'' || ch1 == '"')
                                ch = ch1;
                            else if(ch1 == '\\')
                                ch = '\\';
                        }
                    }
                    sbuf.append(ch);
                }
            }
            else {  // 当前在引号外
                // Outside quotes only a space separates words; tabs remain part of the word.
                if(ch == ' '  && sbuf.length()>0) {  // 词分割
                    cmdArgs.add(sbuf.toString());
                    sbuf = null;
                    sbuf = new StringBuffer();
                }
                else if(ch == ' ' && sbuf.length()==0) {
                    // 跳过多余的空格
                }
                else if(ch == '"') {
                    // Opening a quote does not end the current word, so ab"cd" produces the single
                    // argument abcd.
                    bFlag = true;
                    quotechar = ch;
                }
                else if(ch == '\'') {
                    bFlag = true;
                    quotechar = ch;
                }
                else {
                    // Outside quotes only \' and \\ are collapsed. A backslash before a double
                    // quote stays, and that double quote then opens a quoted section.
                    if(ch == '\\' && i < str.length() - 1) {
                        //考虑对引号转义问题
                        char ch1 = str.charAt(i + 1);
                        if(ch1 == '\'' || ch1 == '\\') {
                            i = i + 1;
                            if(ch1 == '\'' || ch1 == '"')
                                ch = ch1;
                            else if(ch1 == '\\')
                                ch = '\\';
                        }
                    }
                    sbuf.append(ch);
                }
            }
        }
        // 最后一个词
        if(!sbuf.toString().trim().equals(""))
            cmdArgs.add(sbuf.toString());
        // An unclosed quote does not fail: its text is kept as the last word when it is not blank.
        return cmdArgs;
    }

}
