/*
 * Reads a local file or an http(s) URL as UTF-8, splits it on '\n', and hands out each line in
 * order as a `DMSQLFileIndexable`. `open` loads the whole content at once, and `close` does
 * nothing.
 */
package com.lanmeren.dm.executor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DMSQLFileIterator implements DMSQLIterator {
    private String src;
    private String[] data;
    int index = 0;
    public DMSQLFileIterator(String src) {
        this.src = src;
    }

    @Override
    public void open() throws IOException {
        if (src.startsWith("http://") || src.startsWith("https://")) {
            // Splitting on '\n' leaves a trailing '\r' on CRLF lines and drops trailing empty
            // lines.
            data = getUrlContent(src).split("\n");
        } else {
            data = getFileContent(src).split("\n");
        }
        // Opening again, as an inner .for does on each outer pass, starts from the first line.
        index = 0;
    }

    @Override
    public boolean hasNext() {
        // Returns false before `open` has loaded any data.
        return data==null?false:(index < data.length);
    }

    @Override
    public DMSQLIndexable next() {
        DMSQLIndexable ret = null;
        // Calling this past the last line throws ArrayIndexOutOfBoundsException.
        ret = new DMSQLFileIndexable(data[index++]);
        return ret;
    }

    @Override
    public void remove() {
    }

    @Override
    public void close() throws IOException {
    }
    
    /*
     * utilities for retrieving contents from URL and file
     */

    public String getFileContent(String path) throws IOException {
        String ret = "";
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ret = slurp(in);
        } finally {
            if (in != null)
                in.close();
        }
        return ret;
    }

    public static String getUrlContent(String url) throws IOException {
        HttpURLConnection conn = null;
        String ret = "";
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            // The connection is disconnected in finally, even when reading fails.
            conn.setRequestProperty("User-agent", "Mozilla/4.0");
            conn.setRequestProperty("Content-Language", "UTF-8");
            conn.connect();
            ret = slurp(conn.getInputStream());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return ret;
    }

    public static String slurp(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The bytes of all chunks are gathered first and decoded once, so a multi-byte UTF-8
        // character split across two chunks is decoded correctly.
        for (int n; (n = in.read(b)) != -1;) {
            out.write(b, 0, n);
        }
        return out.toString("UTF-8");
    }

 
}
