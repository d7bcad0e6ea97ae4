package com.lanmeren.dm.cdc;

/**
 * Location of one source record: its digest, byte offset and length in the data file.
 */
public class CDCRecordInfo
{
	public String recordDigest;
	public Long fileOffset;
	public Integer dataLength;
	
	/**
	 * Constructor
	 * @param digest
	 * @param offset
	 * @param length
	 */
	public CDCRecordInfo(String digest, long offset, int length)
	{
		recordDigest = digest;
		fileOffset = new Long(offset);
		dataLength = new Integer(length);
	}

	/**
	 * Constructor
	 * @param digest
	 * @param offset
	 * @param length
	 */
	public CDCRecordInfo(String digest, Long offset, Integer length)
	{
		recordDigest = digest;
		fileOffset = offset;
		dataLength = length;
	}

}
