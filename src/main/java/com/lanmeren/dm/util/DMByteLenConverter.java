/*
 * Writes a record's columns as length-prefixed byte fields, with a single '?' byte standing for a
 * null column, and parses such bytes back into one record or a list of records. Each non-null
 * field is a size header from the inherited intToByte, then the data bytes. The parsers read the
 * header back through getDataSize, which uses the inherited getByteCount and byteToInt. The column
 * metadata decides whether a field becomes a byte array or a String. Both parsers share the
 * instance's parse buffer, so each call overwrites what the previous call left there.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DMByteLenConverter extends ByteLenConverter {
	/**
	 * Scratch area for one field's bytes, reused across fields and calls; it starts at 1024 bytes
	 * and only ever grows.
	 */
	private byte[] parseDataBuffer = new byte[1024];
	/**
	 * Holds the raw size-header bytes, so a header may be at most 4 bytes long.
	 */
	private byte[] sizeBuffer = new byte[4];
	
	@Override
	public void parseDMRecordToByteArray(IDMRecord record, ByteArrayOutputStream bufferBaos)
			throws IOException {
		// Columns are written in index order with no column count, so a reader must know the
		// column metadata to split the fields back into records.
		for(int i=0; i<record.size();i++) {
			byte[] byteData = record.getDataBytes(i);
			if (byteData == null) {
				bufferBaos.write('?');
			} else {
				// The header length comes from intToByte, and getDataSize must be able to recover
				// it from the header's first byte.
				byte[] header = intToByte(byteData.length);
				bufferBaos.write(header);
				bufferBaos.write(byteData);
			}
			bufferBaos.flush();
		}
	}

	@Override
	public DMRecord parseByteArrayToDMRecord(byte[] datas,
			List<DMMetaColumn> columnMeta) throws IOException {
		ByteArrayInputStream input = new ByteArrayInputStream(datas);
        DMRecord record = new DMRecord();

        int columnCount = 0;
        int nextByte = 0;
        // Each loop starts a field, and the byte just read is either the null marker or the first
        // byte of a size header.
        while ((nextByte = input.read()) != -1) {
        	Integer dataSize = getDataSize((byte)nextByte, input);
        	if (dataSize == null) {
        		columnCount++;
        		record.addData((Object) null);
        	} else {
	            // After this check, the read below can take the whole field from the remaining
	            // input.
	            checkDataSize(dataSize, input);
	            // Grows by doubling, for example 1024 to 2048 to 4096 for a 3000-byte field. The
	            // MAX_VALUE/2 bound stops the doubling before it overflows, and Math.max still
	            // covers dataSize if the doubling stopped short.
	            if(dataSize > parseDataBuffer.length) {
	            	int endSize = parseDataBuffer.length;
	            	while(dataSize > endSize && endSize <= Integer.MAX_VALUE / 2) {
	            		endSize *= 2;
	            	}
	            	parseDataBuffer = new byte[Math.max(endSize, dataSize)];
	            }
	            input.read(parseDataBuffer,0,dataSize);
	            // columns of data type 8 are kept as raw bytes
	            if (columnMeta.get(columnCount).dataType == 8) {
		            // A copy is needed because parseDataBuffer is reused for the next field.
		            record.addData(Arrays.copyOf(parseDataBuffer, dataSize));
	            } else {
		            // Decoded with the platform default charset.
		            record.addData(new String(parseDataBuffer,0,dataSize));
	            }
	            columnCount++;
        	}
        }
		return record;
	}
	
	@Override
	public List<DMRecord> parseByteArrayToDMRecords(byte[] datas,
			List<DMMetaColumn> columnMeta) throws IOException {
		ByteArrayInputStream input = new ByteArrayInputStream(datas);
		List<DMRecord> retList = new ArrayList<DMRecord>();
        DMRecord record = new DMRecord();

        int columnCount = 0;
        int nextByte = 0;
        while ((nextByte = input.read()) != -1) {
        	// A record is closed only when the next field begins, once it holds columnMeta.size()
        	// fields.
        	if (columnCount == columnMeta.size()) {
        		retList.add(record);
        		record = new DMRecord();
        		columnCount = 0;
        	}
        	Integer dataSize = getDataSize((byte)nextByte, input);
        	if (dataSize == null) {
        		columnCount++;
        		record.addData((Object) null);
        	} else {
	            checkDataSize(dataSize, input);
	            if(dataSize > parseDataBuffer.length) {
	            	int endSize = parseDataBuffer.length;
	            	while(dataSize > endSize && endSize <= Integer.MAX_VALUE / 2) {
	            		endSize *= 2;
	            	}
	            	parseDataBuffer = new byte[Math.max(endSize, dataSize)];
	            }
	            input.read(parseDataBuffer,0,dataSize);
	            // columns of data type 8 are kept as raw bytes
	            if (columnMeta.get(columnCount).dataType == 8) {
		            record.addData(Arrays.copyOf(parseDataBuffer, dataSize));
	            } else {
		            record.addData(new String(parseDataBuffer,0,dataSize));
	            }
	            columnCount++;
        	}
        }
        // The last record is added only if it is complete. Trailing fields that don't fill a
        // record are dropped.
        if (columnCount == columnMeta.size()) {
    		retList.add(record);
        }
		return retList;
	}

	/**
	 * Returns null for the '?' null marker. Otherwise getByteCount(firstByte) gives the header
	 * length, at most 4 to fit sizeBuffer, and that many header bytes, first byte included, are
	 * decoded by byteToInt.
	 */
	public Integer getDataSize(byte firstByte, InputStream bis) throws IOException {
		if (firstByte == '?') {
			return null;
		}
		int sizeCount = getByteCount(firstByte);
		sizeBuffer[0] = firstByte;
		for(int i=1; i < sizeCount; i++) {
			sizeBuffer[i] = (byte)bis.read();
		}
		return byteToInt(sizeCount, sizeBuffer);
	}

	/**
	 * For a ByteArrayInputStream, available() is exactly the count of unread bytes, so this
	 * rejects negative sizes and sizes longer than the rest of the data.
	 */
	private void checkDataSize(int dataSize, ByteArrayInputStream input) throws IOException {
		if (dataSize < 0 || dataSize > input.available()) {
			throw new IOException("Invalid data size: " + dataSize);
		}
	}
	
}
