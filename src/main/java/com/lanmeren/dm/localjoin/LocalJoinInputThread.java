/*
 * Takes records off a DMQueue on its own daemon thread and keeps those that pass an optional where
 * expression. It holds them either in an in-memory list or on disk, spread over PAGE_NUMBER
 * LocalJoinPage files by the hash of the first key column. On disk each record is a check byte
 * followed, column by column, by a 4-byte length (-1 for null) and the bytes. Callers set the
 * column metadata before the where condition, set the uuid and key column, then call init and
 * start. Once isFinish is true they read each page with loadPage, then getPageRecordCount calls to
 * getNextRecord, then freePage.
 */
package com.lanmeren.dm.localjoin;

import com.lanmeren.dm.core.DMKeyColumn;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeBoolean;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.TRParserNew;
import com.lanmeren.util.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class LocalJoinInputThread implements Runnable {
    
    /**
     * Replaced by the constructor argument; it sizes pageFile and pageRecordCount and is the
     * modulus used to pick a page in run.
     */
    int PAGE_NUMBER = 128;
    
    private LocalJoinPage[] pageFile = null;
    /**
     * Records written per page, counted in run. A reader needs this count because getNextRecord
     * has no end-of-page check.
     */
    private int[] pageRecordCount = null;
    
    /**
     * Counts every record taken from the queue, including those the where filter later drops; it
     * is also quoted in the error for a non-record queue entry.
     */
    public long recordCount = 0;
    
    /**
     * Set only by start, so isFinish must not be called before start.
     */
    public Thread t = null;
    private DMQueue inputQueue = null;
    private List<DMMetaColumn> columnMeta = null;
    
    private String whereCondition = "";
    private boolean bWhere = false;
    private TRExpression exprWhere = null;
    
    private boolean bInMemory = false;
    private boolean bCompressed = true;
    /**
     * Used instead of the page files when bInMemory is set; created by init, and inMemoryPointer
     * is its read position.
     */
    private List<IDMRecord> recordListInMemory = null;
    private int inMemoryPointer = 0;
    
    /**
     * Index of the column whose value picks the page; it stays -1 until setFirstKeyColumn and must
     * be set before disk-mode records arrive.
     */
    private int firstKeyColumn = -1;
    
    /**
     * Written before every record on disk; getNextRecord only steps over it and never checks its
     * value.
     */
    private byte[] checkbyte = new byte[] {(byte) 31};

    /**
     * Filled in by init as user.dir/localjoin/uuid; the page files and the directory removed by
     * deletePgaeDirectory live here.
     */
    private String WORK_DIR = "";
    
    private String uuid = "";
    private String source = "";
    
    /**
     * Holds one whole uncompressed page after loadPage; pagePointer is the read offset that
     * getNextRecord advances.
     */
    public byte[] pagebuf = null;
    private int pagePointer = 0;
    
    /**
     * run stores any failure here, and so does openPageFile, before the thread ends; callers check
     * it after isFinish because run itself throws nothing.
     */
    public Throwable lastThrowable = null;
    
    /**
     * Only stores settings and sizes the per-page arrays; no file is touched until init.
     */
    public LocalJoinInputThread(String source, boolean inmemory, boolean compressed, int page, DMQueue dq) {
        
        this.source = source;
        this.bInMemory = inmemory;
        this.bCompressed = compressed;
        PAGE_NUMBER = page;
        
        this.inputQueue = dq;
        
        pageFile = new LocalJoinPage[PAGE_NUMBER];
        pageRecordCount = new int[PAGE_NUMBER];
        for (int i = 0; i < PAGE_NUMBER; i++) {
            pageRecordCount[i] = 0;
        }
        
    }
    
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    public void setColumnMeta(List<DMMetaColumn> metalist) {
        this.columnMeta = metalist;
    }
    
    public void setFirstKeyColumn(int k) {
        firstKeyColumn = k;
    }
    
    /**
     * A blank condition turns filtering off. Otherwise the text is parsed against columnMeta, so
     * setColumnMeta must come first; a parse error is only printed.
     */
    public void setWhereCondition(String cond) {
        this.whereCondition = cond.trim();
        if (cond.trim().equals("")) {
            bWhere = false;
        } else {
            bWhere = true;
            try {
                this.exprWhere = TRParserNew.parse(0, this.whereCondition, this.columnMeta, null, null);
            } catch (DMTransformerException e) {
                
                e.printStackTrace();
            }
        }
    }
    
    /**
     * In disk mode the localjoin directory under user.dir must already exist and be a directory.
     * init creates the uuid subdirectory in it, builds one LocalJoinPage per page, deletes files
     * left from an earlier run and opens fresh output streams.
     */
    public void init() throws DMTransformerException {
        if (!bInMemory) {
            
            WORK_DIR = System.getProperty("user.dir") + File.separatorChar + "localjoin";
            File fdatapath = new File(WORK_DIR);
            if (!fdatapath.exists()) {
                throw new DMTransformerException(Messages.getString("CDCTransformer.WorkingPathNotExist", WORK_DIR));
            }
            if (!fdatapath.isDirectory()) {
                throw new DMTransformerException(Messages.getString("CDCTransformer.WorkingPathNotDirectory", WORK_DIR));
            }
            WORK_DIR = WORK_DIR + File.separatorChar + uuid;
            fdatapath = new File(WORK_DIR);
            fdatapath.mkdir();
            
            for (int i = 0; i < PAGE_NUMBER; i++) {
                pageFile[i] = new LocalJoinPage(WORK_DIR, source, i, bCompressed);
            }
            
            deletePageFile();
            openPageFile();
            
        } else {
            
            recordListInMemory = new ArrayList<IDMRecord>();
            
        }
    }

    /**
     * Because the thread is a daemon it will not keep the JVM alive on its own.
     */
    public void start() throws DMTransformerException {        
        t = new Thread(this);
        t.setDaemon(true);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }
    
    /**
     * File.delete removes a directory only when it is empty, so the page files must be deleted
     * first.
     */
    public void deletePgaeDirectory() {
        if (!bInMemory) {
            File f = new File(WORK_DIR);
            if (f.isDirectory()) {
                f.delete();
            }
        }
    }
    
    /**
     * Errors are swallowed, so a file that cannot be removed goes unreported.
     */
    public void deletePageFile() {
        if (!bInMemory) {
            try {
                for (int i = 0; i < PAGE_NUMBER; i++) {
                    if (pageFile[i] != null) {
                        pageFile[i].delete();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    public void openPageFile() throws DMTransformerException {
        if (!bInMemory) {
            try {
                for (int i = 0; i < PAGE_NUMBER; i++) {
                    pageFile[i].open();
                }
            } catch (Exception e) {
                lastThrowable = e;
                e.printStackTrace();
                throw new DMTransformerException(e); 
            }
        }
    }
    
    /**
     * Called from run's finally, this flushes each page's last buffered block. loadPage relies on
     * the sizes that only become complete here.
     */
    public void closePageFile() {
        if (!bInMemory) {
            try {
                for (int i = 0; i < PAGE_NUMBER; i++) {
                    if (pageFile[i] != null) {
                        pageFile[i].close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public boolean isFinish() {
        if (t.isAlive()) {
            return false;
        } else {
            return true;
        }
    }
    
    @Override
    public void run() {
        try {
            
                while (true) {
                    
                    IDMRecord record = getFromQueue();
                
                    // getFromQueue returns null only when the left end is closed; any other null
                    // entry has already thrown.
                    if (record == null && inputQueue.isLeftEndClosed())
                    {
                        return;
                    }
                    
                    // The expression result is first unwrapped from TRNodeObject. The record is
                    // kept only for a true Boolean, a true TRNodeBoolean or a String equal to
                    // "true" ignoring case; any other result type drops it.
                    if (bWhere) {
                        Object result = exprWhere.doExpress(record);
                        if (result instanceof TRNodeObject) {
                            result = ((TRNodeObject)result).getValue();
                        }
                        if (result instanceof Boolean) {
                            if (!((Boolean)result).booleanValue()) {
                                continue;
                            }
                        } else if (result instanceof TRNodeBoolean) {
                            if (!((TRNodeBoolean)result).getBoolean()) {
                                continue;
                            }
                        } else if (result instanceof String) {
                            if (!((String)result).toLowerCase().equals("true")) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }
                    
                    if (!bInMemory) {
                        // distribute records over the pages by the hash of the first key column
                        String keyresult = record.getData(firstKeyColumn);
                        // The mask clears the sign bit so the remainder is never negative. For
                        // example, a hash of -5 becomes 2147483643, and 2147483643 % 128 = 123. A
                        // null key goes to page 0, and equal key values always land on the same
                        // page number for a given PAGE_NUMBER.
                        int page = keyresult == null ? 0 : (keyresult.hashCode() & 0x7FFFFFFF) % PAGE_NUMBER;
                        writeRecordToPage(page, record);
                        pageRecordCount[page]++;
                    } else {
                        recordListInMemory.add(record);
                    }
                    
                }
            
        } catch (Throwable t) {
        	t.printStackTrace();
            // Stored so the owner can tell a failed run from a finished one; the thread itself
            // ends normally.
            lastThrowable = t;
            return;
        } finally {
        	closePageFile();
        }
    }

    /**
     * Converts one queue entry into a record. The null and non-record cases throw
     * DMTransformerException, which ends run.
     */
    protected IDMRecord getFromQueue() throws DMTransformerException
    {
        Object obj = inputQueue.remove();
        if ( obj == null )
        {
            // a null entry is only expected once the queue has been closed
            if ( inputQueue.isLeftEndClosed() )
            {
                return null;
            }
            else
            {
                String s = Messages.getString( "DMTransformer.10");
                DMTransformerException e = new DMTransformerException( s );
                throw e;
            }
        }
        else if ( obj instanceof IDMRecord )
        {
            recordCount++;
            return (IDMRecord)obj;
        }
        else
        {
            // The message carries how many records had been read before the bad entry.
            String s = MessageFormat.format(Messages.getString( "DMTransformer.11"), recordCount );
            DMTransformerException e = new DMTransformerException( s );
            throw e;
        }
    }
    
    /**
     * Big-endian encoding, high byte first. The reader methods below decode the same order.
     */
    protected final byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    }
    
    protected final void intToByteArray(int value, byte[] b) {
        b[0] = (byte)(value >>> 24);
        b[1] = (byte)(value >>> 16);
        b[2] = (byte)(value >>> 8);
        b[3] = (byte)value;
    }

    protected final int byteArrayToInt(byte[] b) {
        // The first byte is not masked, so its sign carries into the result. For example, FF FF FF
        // FF gives -16777216 + 16711680 + 65280 + 255 = -1, the null marker.
        return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
    }
    
    protected final int byteArrayToInt(byte[] b, int offset) {
        return (b[offset] << 24) + ((b[offset + 1] & 0xFF) << 16) + ((b[offset + 2] & 0xFF) << 8) + (b[offset + 3] & 0xFF);
    }
    
    /**
     * Keeps only the low 16 bits of value, high byte first.
     */
    protected final byte[] shortToByteArray(int value) {
        return new byte[] {
                (byte)(value >>> 8),
                (byte)value};
    }
    
    protected final void shortToByteArray(int value, byte[] b) {
        b[0] = (byte)(value >>> 8);
        b[1] = (byte)value;
    }

    protected final int byteArrayToShort(byte[] b) {
        // Sign-extends like byteArrayToInt: FF FF decodes to -256 + 255 = -1.
        return (b[0] << 8) + (b[1] & 0xFF);
    }
    
    protected final int byteArrayToShort(byte[] b, int offset) {
        return (b[offset] << 8) + (b[offset + 1] & 0xFF);
    }

    @Deprecated
    protected byte[] getRecordByte(IDMRecord record) throws DMTransformerException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
        byte[] bdlen = new byte[4];
        try {
            bos.write(checkbyte);
            for (int col = 0; col < columnMeta.size(); col++) {
                DMMetaColumn cmeta = columnMeta.get(col);
                // type 8 columns hold raw bytes with a 4-byte length, all others strings with a 2-byte length
                if (cmeta.dataType != 8) {
                    String s = record.getData(col);
                    if (s != null) {
                        byte[] b = s.getBytes();
                        short dlen = (short) b.length;
                        shortToByteArray(dlen, bdlen);
                        bos.write(bdlen, 0, 2);
                        if (b.length > 0) {
                            bos.write(b);
                        }
                    } else {
                        shortToByteArray(-1, bdlen);
                        bos.write(bdlen, 0, 2);
                    }
                } else {
                    byte[] b = record.getDataBytes(col);
                    if (b != null) {
                        intToByteArray(b.length, bdlen);
                        bos.write(bdlen, 0, 4);
                        if (b.length > 0) {
                            bos.write(b);
                        }
                    } else {
                        bos.write(intToByteArray(-1));
                    }
                }
            }
        } catch (IOException e) {
            throw new DMTransformerException(e);
        }
        
        return bos.toByteArray();
    }
    
    /**
     * Streams one record straight into the page buffer. For example, columns "ab" and null give 1
     * check byte + 4 + 2 + 4 = 11 bytes: the check byte, 00 00 00 02, 'a' 'b', FF FF FF FF.
     */
    protected void writeRecordToPage(int page, IDMRecord record) throws DMTransformerException {
        byte[] bdlen = new byte[4];
        try {
            
            pageFile[page].write(checkbyte);
            for (int col = 0; col < columnMeta.size(); col++) {
                DMMetaColumn cmeta = columnMeta.get(col);
                // The layout must match getNextRecord exactly: every column carries a 4-byte
                // length, in column order.
                byte[] b;
                if (cmeta.dataType != 8) {
                    String s = record.getData(col);
                    // getBytes uses the platform default charset, and getNextRecord decodes with
                    // the same default, so a page must be read in the JVM that wrote it.
                    b = (s != null) ? s.getBytes() : null;
                } else {
                    b = record.getDataBytes(col);
                }
                if (b != null) {
                    intToByteArray(b.length, bdlen);
                    pageFile[page].write(bdlen, 0, 4);
                    if (b.length > 0) {
                        pageFile[page].write(b);
                    }
                } else {
                    // A 4-byte -1 marks a null column, with no payload after it.
                    pageFile[page].write(intToByteArray(-1));
                }
            }
        } catch (IOException e) {
            throw new DMTransformerException(e);
        }
    }
    
    /**
     * Decodes the getRecordByte layout without its check byte. Key-column values are also
     * collected into a DMKeyColumn while the record is built.
     */
    public IDMRecord parseRecord(byte[] buf) throws DMTransformerException {
        
        DMRecord record = new DMRecord(columnMeta.size());
        DMKeyColumn key = new DMKeyColumn();
        
        int col = 0;
        int len = 0, start = 0; 
        
        for (col = 0; col < columnMeta.size(); col++) {
            DMMetaColumn cmeta = columnMeta.get(col);
            if (cmeta.dataType != 8) {
                // The format of getRecordByte (2-byte string lengths), read from a given buffer
                // starting at offset 0 without its check byte.
                len = byteArrayToShort(buf, start);
                start += 2;
                if (len > 0) {
                    String s = new String(buf, start, len);
                    record.addData(s);
                    if (columnMeta.get(col).keyColumn) {
                        key.addKey(s);
                    }
                } else if (len == 0) {
                    record.addData("");
                    if (columnMeta.get(col).keyColumn) {
                        key.addKey("");
                    }
                } else {
                    record.addData((String)null);
                    if (columnMeta.get(col).keyColumn) {
                        key.addKey(null);
                    }
                }
                // A null column has len -1 and no payload, so start moves only for a positive length.
                if (len > 0) {
                    start += len;
                }
            } else {
                // Type 8 columns keep 4-byte lengths even in this format.
                len = byteArrayToInt(buf, start);
                start += 4;
                if (len > 0) {
                    byte[] data = new byte[len];
                    System.arraycopy(buf, start, data, 0, len);
                    record.addData(data);
                } else if (len == 0) {
                    byte[] data = new byte[0];
                    record.addData(data);
                } else {
                    record.addData((byte[])null);
                }
                if (len > 0) {
                    start += len;
                }
            }
        }
        return record;
    }
    
    /**
     * The buffer is sized from the uncompressed byte total, so closePageFile must already have
     * flushed the page. The return value is that byte count, not a record count. In memory the
     * page number is ignored and only the list read position is reset.
     */
    public int loadPage(int page) throws IOException {
        if (!bInMemory) {
            pagebuf = null;
            pagebuf = new byte[pageFile[page].getTotalSize()];
            pageFile[page].loadPage(pagebuf);
            pagePointer = 0;
            return pageFile[page].getTotalSize();
        } else {
            inMemoryPointer = 0;
            return 0;
        }
    }
    
    public void freePage() {
        if (!bInMemory) {
            // Drops the only reference to the page bytes so the buffer can be collected before the
            // next page is loaded.
            pagebuf = null;
        }
    }
    
    public IDMRecord getNextRecord() throws DMTransformerException {
        // In memory the page is ignored and records come back in queue order from one shared list.
        // ArrayList throws IndexOutOfBoundsException past the end.
        if (bInMemory) {
            return recordListInMemory.get(inMemoryPointer++);
        }
        
        // skip the check byte that precedes each record
        pagePointer++;
        
        DMRecord record = new DMRecord(columnMeta.size());
        DMKeyColumn key = new DMKeyColumn();
        
        int col = 0;
        int len = 0;
        // There is no end-of-buffer test, so the caller must stop after getPageRecordCount(page)
        // calls for the loaded page.
        for (col = 0; col < columnMeta.size(); col++) {
            DMMetaColumn cmeta = columnMeta.get(col);
            // A stored length of -1 marks a null value, 0 an empty one.
            len = byteArrayToInt(pagebuf, pagePointer);
            pagePointer += 4;
            if (cmeta.dataType != 8) {
                if (len > 0) {
                    String s = new String(pagebuf, pagePointer, len);
                    record.addData(s);
                    if (columnMeta.get(col).keyColumn) {
                        key.addKey(s);
                    }
                } else if (len == 0) {
                    record.addData("");
                    if (columnMeta.get(col).keyColumn) {
                        key.addKey("");
                    }
                } else {
                    record.addData((String)null);
                    if (columnMeta.get(col).keyColumn) {
                        key.addKey(null);
                    }
                }
            } else {
                if (len > 0) {
                    byte[] data = new byte[len];
                    System.arraycopy(pagebuf, pagePointer, data, 0, len);
                    record.addData(data);
                } else if (len == 0) {
                    byte[] data = new byte[0];
                    record.addData(data);
                } else {
                    record.addData((byte[])null);
                }
            }
            // A null column has len -1 and no payload after the four length bytes.
            if (len > 0) {
                pagePointer += len;
            }
        }
        return record;
    }
    
    public int getPageRecordCount(int page) {
        // Matches loadPage: in memory every page number stands for the whole list.
        if (bInMemory) {
            return recordListInMemory.size();
        } else {
            return pageRecordCount[page];
        }
    }
    
}
