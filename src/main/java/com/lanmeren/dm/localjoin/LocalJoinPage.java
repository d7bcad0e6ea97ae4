/*
 * Stores the bytes of one page in a file named source_page.page in the working directory, through
 * a fixed in-memory buffer that is written out whenever the next write would fill it. In
 * compressed mode each flushed buffer becomes a block made of a 4-byte big-endian length and the
 * CompressUtility output. The counters kept while writing let loadPage read the whole file back
 * into one uncompressed array. Calls go in the order open, write, close, loadPage, and delete
 * removes the file.
 */
package com.lanmeren.dm.localjoin;

import com.lanmeren.dm.util.CompressUtility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalJoinPage {
    
    /**
     * 2 MiB per page, cut to 1 MiB from page 64 up by the constructor; a single write must be
     * shorter than this.
     */
    private int BUFFER_SIZE = 2 * 1024 * 1024;
    /**
     * Allocated by open and released by close, so writes are only valid between the two.
     */
    private byte[] buffer = null;
    
    private CompressUtility cu = new CompressUtility();
    
    private FileOutputStream pageFile = null;
    
    private String workingDir = "";
    private String source = "";
    private int page = 0;
    
    /**
     * current_pos is the fill level of buffer. total_size counts every uncompressed byte ever
     * written, and the reader sizes its array from it.
     */
    private int current_pos = 0;
    private int total_size = 0;
    
    /**
     * Both are known only after close, since the last block is flushed there; loadPage reads
     * exactly this many bytes and blocks.
     */
    private int total_size_compressed = 0;
    private int compressed_block_count = 0;
    
    private boolean bCompressed = true;
    
    public LocalJoinPage(String dir, String source, int page, boolean compressed) {
        this.workingDir = dir;
        this.source = source;
        this.page = page;
        if (page >= 64) {
            BUFFER_SIZE = 1 * 1024 * 1024;
        }
        this.bCompressed = compressed;
    }
        
    /**
     * FileOutputStream creates the file or truncates an existing one, so reopening starts the page
     * empty.
     */
    public void open() throws IOException {
        File f = new File(workingDir + File.separator + source + "_" + page + ".page");
        pageFile = new FileOutputStream(f);
        buffer = new byte[BUFFER_SIZE];
    }
    
    /**
     * Writes what is left in the buffer as a final block. If that fails, the stream is closed and
     * the error is swallowed, leaving the counters without that block.
     */
    public void close() {
        try {
            if (current_pos > 0) {
                if (bCompressed) {
                    byte[] compressed = cu.compressData(buffer, current_pos, 0, current_pos);
                    byte[] blocksize = intToByteArray(compressed.length);
                    pageFile.write(blocksize);
                    pageFile.write(compressed);
                    total_size_compressed += 4;
                    total_size_compressed += compressed.length;
                    compressed_block_count++;
                } else {
                    pageFile.write(buffer, 0, current_pos);
                }
                pageFile.flush();
                current_pos = 0;
            }
            pageFile.close();
            pageFile = null;
            buffer = null;
        } catch (IOException e) {
            try {
                pageFile.close();
            } catch (IOException ce) {
            }
        }
    }
    
    public void delete() {
        File f = new File(workingDir + File.separator + source + "_" + page + ".page");
        if (f.exists()) {
            f.delete();
        }
    }
    
    /**
     * pagebuf must hold at least getTotalSize bytes. In compressed mode, blocks of 5 and 3
     * compressed bytes with a 4-byte header each make total_size_compressed 16 and
     * compressed_block_count 2.
     */
    public void loadPage(byte[] pagebuf) throws IOException {
        File f = new File(workingDir + File.separator + source + "_" + page + ".page");
        
        DataInputStream input = null;
        
        try {
            FileInputStream fis = new FileInputStream(f);
            input = new DataInputStream(fis);
            
            if (bCompressed) {
                byte[] tempbuf = new byte[total_size_compressed];
                
                // readFully throws EOFException if the file is shorter than the recorded
                // compressed size.
                input.readFully(tempbuf, 0, total_size_compressed);
                
                // each block is stored as a 4-byte length followed by the compressed data
                int total_startpos = 0;
                int startpos = 0;
                int blocklength = 0;
                for (int i = 0; i < compressed_block_count; i++) {
                    blocklength = byteArrayToInt(tempbuf, startpos);
                    startpos += 4;
                    // Each block is inflated and appended after the previous one, so bytes come
                    // back in write order.
                    byte[] uncompressed = cu.decompressData(tempbuf, startpos, blocklength);
                    System.arraycopy(uncompressed, 0, pagebuf, total_startpos, uncompressed.length);
                    startpos += blocklength;
                    total_startpos += uncompressed.length;
                }
            } else {
                // The whole buffer is read in full.
                input.readFully(pagebuf, 0, total_size);
            }
            
            input.close();
        } catch (FileNotFoundException e) {
            throw new IOException(e);
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }
    
    /**
     * The >= test flushes even when the bytes would exactly fill the buffer. For example, with
     * 2097152 bytes, current_pos 2097150 and a 2-byte write, 2097152 >= 2097152, so the buffer is
     * flushed first.
     */
    public void write(byte[] b) throws IOException {
        if (current_pos + b.length >= BUFFER_SIZE) {
            if (bCompressed) {
                byte[] compressed = cu.compressData(buffer, current_pos, 0, current_pos);
                byte[] blocksize = intToByteArray(compressed.length);
                pageFile.write(blocksize);
                pageFile.write(compressed);
                total_size_compressed += 4;
                total_size_compressed += compressed.length;
                compressed_block_count++;
            } else {
                pageFile.write(buffer, 0, current_pos);
            }
            current_pos = 0;
        }
        // Lengths 1 to 4 are copied byte by byte and longer arrays by arraycopy; both give the
        // same buffer contents.
        switch (b.length) {
            case 0:
                break;
            case 1:
                buffer[current_pos++] = b[0];
                break;
            case 2:
                buffer[current_pos++] = b[0];
                buffer[current_pos++] = b[1];
                break;
            case 3:
                buffer[current_pos++] = b[0];
                buffer[current_pos++] = b[1];
                buffer[current_pos++] = b[2];
                break;
            case 4:
                buffer[current_pos++] = b[0];
                buffer[current_pos++] = b[1];
                buffer[current_pos++] = b[2];
                buffer[current_pos++] = b[3];
                break;
            default:
                System.arraycopy(b, 0, buffer, current_pos, b.length);
                current_pos += b.length;
                break;
        }
        // Counted before compression so it matches the size of the array loadPage fills.
        total_size += b.length;
    }
    
    /**
     * Same flush rule and counting as write(byte[]), applied to length bytes starting at start.
     */
    public void write(byte[] b, int start, int length) throws IOException {
        if (current_pos + length >= BUFFER_SIZE) {
            if (bCompressed) {
                byte[] compressed = cu.compressData(buffer, current_pos, 0, current_pos);
                byte[] blocksize = intToByteArray(compressed.length);
                pageFile.write(blocksize);
                pageFile.write(compressed);
                total_size_compressed += 4;
                total_size_compressed += compressed.length;
                compressed_block_count++;
            } else {
                pageFile.write(buffer, 0, current_pos);
            }   
            current_pos = 0;
        }
        switch (length) {
            case 0:
                break;
            case 1:
                buffer[current_pos++] = b[start];
                break;
            case 2:
                buffer[current_pos++] = b[start++];
                buffer[current_pos++] = b[start];
                break;
            case 3:
                buffer[current_pos++] = b[start++];
                buffer[current_pos++] = b[start++];
                buffer[current_pos++] = b[start];
                break;
            case 4:
                buffer[current_pos++] = b[start++];
                buffer[current_pos++] = b[start++];
                buffer[current_pos++] = b[start++];
                buffer[current_pos++] = b[start];
                break;
            default:
                System.arraycopy(b, start, buffer, current_pos, length);
                current_pos += length;
                break;
        }
        total_size += length;
    }
    
    public int getTotalSize() {
        return total_size;
    }
    
    public int getTotalSizeCompressed() {
        return total_size_compressed;
    }

    /**
     * Big-endian block-length header, decoded by byteArrayToInt below with the first byte
     * sign-extended.
     */
    private final byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    }
    private final int byteArrayToInt(byte[] b, int offset) {
        return (b[offset] << 24) + ((b[offset + 1] & 0xFF) << 16) + ((b[offset + 2] & 0xFF) << 8) + (b[offset + 3] & 0xFF);
    }
    
}
