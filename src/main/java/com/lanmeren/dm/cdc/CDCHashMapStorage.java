/*
 * Spreads records over a fixed number of page files in the storage path, choosing each file from
 * the key's hash, and reads a page back into a map from key digest to CDCRecordInfo. Writing needs
 * openOutputFile first, then put calls, then closeOutputFile, which writes out whatever is still
 * buffered. put(DMRecord) prints the record text at once, while the digest overload buffers fixed
 * 88-character lines per page. readPage and readPageRandomAccess parse those lines by column;
 * readPageBinary reads a 45-byte binary layout that this class itself does not write.
 */
package com.lanmeren.dm.cdc;

import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformerException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class CDCHashMapStorage
{
	public static final int MAX_PAGE_NUMBER = 256;		// max hash page number
	public static final int DEFAULT_PAGE_NUMBER = 128;	// default hash page number
	/**
	 * With 32-character digests a line from the digest overload of put is 32+1+32+1+12+1+5+1+3 =
	 * 88 characters, the fixed stride the random-access readers step by.
	 */
	public static final int OUTPUT_RECORD_SIZE = 88;
	/**
	 * OUTPUT_BUFFER_SIZE is 88 × 4096 = 360448, used both as the page buffer capacity and as the
	 * shared read buffer size.
	 */
	public static final int OUTPUT_RECORD_COUNT = 4096;
	public static final int OUTPUT_BUFFER_SIZE = OUTPUT_RECORD_SIZE*OUTPUT_RECORD_COUNT;

	/**
	 * The constructor sizes the per-page arrays from this value and never resizes them, and put
	 * uses it as the modulus for choosing a page.
	 */
	public int number_of_page = DEFAULT_PAGE_NUMBER;
	
	// file pointers for output files
	private String[] fileName = null;
	/**
	 * Writers and buffers are created by openOutputFile; put, flush and closeOutputFile
	 * dereference them, so openOutputFile must run first.
	 */
	private PrintWriter[] outputFP = null;
	private StringBuffer[] outputBuffer = null;
	private String storagePath = null;
	private CDCDigest digest = CDCDigest.getInstance();
	/**
	 * Indexed by the value's digit count, each entry left-pads it to 12 characters (filler1) or 5
	 * (filler2); offset 4096 has 4 digits, takes filler1[4] with 8 zeros and becomes 000000004096.
	 */
	private String[] filler1 = { "000000000000", "00000000000", "0000000000", "000000000", "00000000", "0000000" ,"000000" ,"00000", "0000", "000", "00", "0", ""};
	private String[] filler2 = { "00000", "0000", "000", "00", "0", ""};

	
	public CDCHashMapStorage(String path)
	{
		storagePath = path;
		fileName = new String[number_of_page];
		outputFP = new PrintWriter[number_of_page];
		outputBuffer = new StringBuffer[number_of_page];
		// File names count from 1 but are stored from index 0, so getFileName(0) returns
		// cdc_data_hash1.tmp.
		for (int i=1; i<=number_of_page; i++) {
			String fname = "cdc_data_hash"+ i + ".tmp";
			fileName[i-1] = fname;
		}
	}
	
	/**
	 * A zero page count makes put fail with ArithmeticException in the modulo; a negative one
	 * fails here while sizing the arrays.
	 */
	public CDCHashMapStorage(String path, int pages)
	{
		storagePath = path;
		number_of_page = pages;
		fileName = new String[number_of_page];
		outputFP = new PrintWriter[number_of_page];
		outputBuffer = new StringBuffer[number_of_page];
		for (int i=1; i<=number_of_page; i++) {
			String fname = "cdc_data_hash"+ i + ".tmp";
			fileName[i-1] = fname;
		}
	}
	
	public int getNumberOfPage()
	{
		return number_of_page;
	}
	
	public void openOutputFile()
	throws DMTransformerException
	{
		try {
			for (int i=0; i<number_of_page; i++) {
				// FileWriter creates or truncates each page file, so earlier content under these
				// names is lost.
				String fname = storagePath + File.separator + fileName[i];
				File targetFile = new File(fname);
				FileWriter fileWriter = new FileWriter(targetFile);
				outputFP[i] = new PrintWriter(fileWriter, false);
				outputBuffer[i] = new StringBuffer(OUTPUT_BUFFER_SIZE);
			}
		}
		catch (IOException e)
		{
			DMTransformerException ex = new DMTransformerException(e);
			throw ex;		
		}
	}
	public void closeOutputFile()
	throws DMTransformerException
	{
		// Every page is written out and closed before any failure is reported, so one bad file
		// does not leave the others open.
		boolean failed = false;
		for (int i=0; i<number_of_page; i++) {
			if (outputBuffer[i].length() > 0) 
				outputFP[i].print(outputBuffer[i].toString());
			outputFP[i].flush();
			outputFP[i].close();
			// PrintWriter swallows IOExceptions, so checkError is the only way to see a failed
			// print, flush or close on this writer.
			if (outputFP[i].checkError())
				failed = true;
		}
		if (failed)
			throw new DMTransformerException(new IOException("write to page file failed"));
	}
	
	public void put(DMRecord record)
	throws DMTransformerException
	{
		// Taking the remainder before Math.abs keeps h in 0..number_of_page-1 for negative hash
		// codes: hashCode -7 with 128 pages gives -7, then 7.
		int h = Math.abs(record.getKeyColumn().toString().hashCode() % number_of_page);
		outputFP[h].println(record.toString());
	}
	
	
	public void put(String record, String key, long offset, int recordlen)
	throws DMTransformerException
	{
		int h = Math.abs(key.hashCode() % number_of_page);
		outputBuffer[h].append(digest.getDigestHexString(record));
		outputBuffer[h].append("|");
		outputBuffer[h].append(digest.getDigestHexString(key));
		outputBuffer[h].append("|");
		// An offset longer than 12 digits, or a length longer than 5, indexes past its filler
		// array and throws ArrayIndexOutOfBoundsException.
		String soffset = Long.toString(offset);
		outputBuffer[h].append(filler1[soffset.length()]);
		outputBuffer[h].append(soffset);
		outputBuffer[h].append("|");
		String slen = Integer.toString(recordlen);
		outputBuffer[h].append(filler2[slen.length()]);
		outputBuffer[h].append(slen);
		outputBuffer[h].append("|");
		outputBuffer[h].append("00\n");
		// The buffer is written only when it holds exactly 4096 lines, which relies on every line
		// being 88 characters; the remainder is written by closeOutputFile.
		if (outputBuffer[h].length() == OUTPUT_BUFFER_SIZE) {
			outputFP[h].print(outputBuffer[h].toString());
			outputBuffer[h].delete(0, OUTPUT_BUFFER_SIZE);
		}
	}
	
	
	public void flush()
	{
		for (int i=0; i<number_of_page; i++) {
			outputFP[i].flush();
		}
	}
	
	public String getFileName(int index)
	{
		return fileName[index];
	}
	
	
	/**
	 * Columns sit at characters 0-31, 33-64, 66-77 and 79-83, skipping the separators; a repeated
	 * key digest keeps the last line's entry, and the returned count includes duplicates.
	 */
	public int readPage(int page, Map<String,CDCRecordInfo> hm)
	throws DMTransformerException
	{
		String fname = storagePath + File.separator + fileName[page];
		int count = 0;
		FileReader fr = null;
		try {
			File f = new File(fname);
			fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr, 262144);	
			String line;
			while ((line = br.readLine()) != null)
			{
				count++;
				String recordDigest = line.substring(0, 32);
				String keyDigest = line.substring(33, 65);
				// Padding zeros parse away, so 000000004096 becomes 4096; a malformed column
				// throws NumberFormatException, which is not wrapped.
				Long offset = new Long(line.substring(66, 78));
				Integer length = new Integer(line.substring(79,84));
				CDCRecordInfo recInfo = new CDCRecordInfo(recordDigest, offset, length);
				hm.put(keyDigest, recInfo);
			}
		}
		catch (FileNotFoundException e1)
		{
			throw new DMTransformerException(e1);
		}
		catch (IOException e2)
		{
			throw new DMTransformerException(e2);
		}
		finally
		{
			closeQuietly(fr);
		}
		return count;
	}
	
	
	/**
	 * Both readPageRandomAccess overloads share this buffer, so they must not run at the same time
	 * on one instance.
	 */
	byte[] randomReadBuf = new byte[OUTPUT_BUFFER_SIZE];
	
	/**
	 * Instead of reading lines, it reads chunks of up to OUTPUT_BUFFER_SIZE bytes and slices
	 * 88-byte records at fixed offsets into the caller's map, returning the record count.
	 */
	public int readPageRandomAccess(int page, Map<String,CDCRecordInfo> map)
	throws DMTransformerException
	{
		String fname = storagePath + File.separator + fileName[page];
		int count = 0;
		RandomAccessFile keyRecordDigestFile = null;
		try {
			keyRecordDigestFile = new RandomAccessFile( fname, "r" );
			int readlen;
			String sbuf;
			int i,p;
			while ((readlen=keyRecordDigestFile.read(randomReadBuf)) != -1)
			{
				// convert bytes to string buffer
				sbuf = new String(randomReadBuf);
				// Only whole records are parsed; bytes past readlen, left from an earlier read,
				// are decoded into sbuf but never used.
				int readcount = readlen / OUTPUT_RECORD_SIZE;
				for (i=0,p=0; i<readcount; i++,p+=OUTPUT_RECORD_SIZE)
				{
					String recordDigest = sbuf.substring(p, p+32);
					String keyDigest = sbuf.substring(p+33, p+65);
					Long offset = new Long(sbuf.substring(p+66, p+78));
					Integer length = new Integer(sbuf.substring(p+79,p+84));
					CDCRecordInfo recInfo = new CDCRecordInfo(recordDigest, offset, length);
					map.put(keyDigest, recInfo);
				}
				count += readcount;
			}
		}
		catch (FileNotFoundException e1)
		{
			throw new DMTransformerException(e1);
		}
		catch (IOException e2)
		{
			throw new DMTransformerException(e2);
		}
		finally
		{
			closeQuietly(keyRecordDigestFile);
		}
		return count;
	}

	
	/**
	 * Parses exactly like the overload above, but into a new map presized for 100000 entries,
	 * which it returns instead of a count.
	 */
	public Map<String,CDCRecordInfo> readPageRandomAccess(int page)
	throws DMTransformerException
	{
		Map<String,CDCRecordInfo> map = new HashMap<String,CDCRecordInfo>(100000);
		String fname = storagePath + File.separator + fileName[page];
		int count = 0;
		RandomAccessFile keyRecordDigestFile = null;
		try {
			keyRecordDigestFile = new RandomAccessFile( fname, "r" );
			int readlen;
			String sbuf;
			int i,p;
			while ((readlen=keyRecordDigestFile.read(randomReadBuf)) != -1)
			{
				// convert bytes to string buffer
				sbuf = new String(randomReadBuf);
				int readcount = readlen / OUTPUT_RECORD_SIZE;
				for (i=0,p=0; i<readcount; i++,p+=OUTPUT_RECORD_SIZE)
				{
					String recordDigest = sbuf.substring(p, p+32);
					String keyDigest = sbuf.substring(p+33, p+65);
					Long offset = new Long(sbuf.substring(p+66, p+78));
					Integer length = new Integer(sbuf.substring(p+79,p+84));
					CDCRecordInfo recInfo = new CDCRecordInfo(recordDigest, offset, length);
					map.put(keyDigest, recInfo);
				}
				count += readcount;
			}
		}
		catch (FileNotFoundException e1)
		{
			throw new DMTransformerException(e1);
		}
		catch (IOException e2)
		{
			throw new DMTransformerException(e2);
		}
		finally
		{
			closeQuietly(keyRecordDigestFile);
		}
		return map;
	}
	
	
	/**
	 * Offset and length are stored little-endian: bytes p+32..p+39 holding 0x10, 0x27 and six
	 * zeros give offset 0x2710 = 10000.
	 */
	public Map<String,CDCRecordInfo> readPageBinary(int page)
	throws DMTransformerException
	{
		Map<String,CDCRecordInfo> map = new HashMap<String,CDCRecordInfo>(100000);
		String fname = storagePath + File.separator + fileName[page];
		byte[] buf = new byte[45*4096];
		byte[] recordDigest = new byte[16];
		byte[] keyDigest = new byte[16];
		long offset=0;
		int reclength = 0;
		byte fileid = 0;
		int bytevalue[] = new int[8];
		int count = 0;
		RandomAccessFile keyRecordDigestFile = null;
		try {
			keyRecordDigestFile = new RandomAccessFile(fname, "r" );
			int readlen;
			int readcount;
			int i,p;
			while ((readlen=keyRecordDigestFile.read(buf)) != -1)
			{
				// each record: 16-byte record digest, 16-byte key digest, 8-byte offset, 4-byte length, 1-byte file id
				readcount = readlen / 45;
				for (i=0,p=0; i<readcount; i++,p+=45)
				{
					System.arraycopy(buf, p, recordDigest, 0, 16);
					System.arraycopy(buf, p+16, keyDigest, 0, 16);
					bytevalue[0] = 0xff & buf[p+32];
					bytevalue[1] = 0xff & buf[p+33];
					bytevalue[2] = 0xff & buf[p+34];
					bytevalue[3] = 0xff & buf[p+35];
					bytevalue[4] = 0xff & buf[p+36];
					bytevalue[5] = 0xff & buf[p+37];
					bytevalue[6] = 0xff & buf[p+38];
					bytevalue[7] = 0xff & buf[p+39];
					// Bytes from p+35 up are widened to long before shifting, because int shifts
					// of 32 or more would wrap modulo 32.
					offset = (
							((long)(0xff & buf[p+39]) << 56) |
							((long)(0xff & buf[p+38]) << 48) |
							((long)(0xff & buf[p+37]) << 40) |
							((long)(0xff & buf[p+36]) << 32) |
							((long)(0xff & buf[p+35]) << 24) |
							((0xff & buf[p+34]) << 16) |
							((0xff & buf[p+33]) << 8) |
							(0xff & buf[p+32])
							);
					reclength = ((0xff & buf[p+43]) << 24) |
								((0xff & buf[p+42]) << 16) |
								((0xff & buf[p+41]) << 8) |
								(0xff & buf[p+40]);
					fileid = buf[p+44];
					CDCRecordInfo recInfo = new CDCRecordInfo( CDCDigest.getHexString(recordDigest), offset, reclength);
					map.put(CDCDigest.getHexString(keyDigest), recInfo);
				}
				count += readcount;
			}
		}
		catch (FileNotFoundException e1)
		{
			throw new DMTransformerException(e1);
		}
		catch (IOException e2)
		{
			throw new DMTransformerException(e2);
		}
		finally
		{
			closeQuietly(keyRecordDigestFile);
		}
		return map;
	}

	/**
	 * Close errors are dropped so the finally blocks in the readers cannot replace an exception
	 * already thrown or a result being returned.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try {
			c.close();
		}
		catch (IOException e)
		{
		}
	}
}
