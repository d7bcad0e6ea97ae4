/*
 * Wraps one MD5 MessageDigest per instance, to hash strings or bytes and render the result as
 * lowercase hex.
 */
package com.lanmeren.dm.cdc;

import com.lanmeren.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CDCDigest
{
    private static Log		 log	= Log.logFor(CDCDigest.class);
	private MessageDigest digest = null;	
	
    public static final char hexChar[] = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    
	
    private void initMD5Digest()
    {
    	try
    	{
    		digest = MessageDigest.getInstance("MD5");
          }
    	catch (NoSuchAlgorithmException ex)
          {
            throw new RuntimeException(ex);
          }
    }
    
	/**
	 * Returns a new instance on every call, or null after logging if MD5 is unavailable.
	 */
	public static CDCDigest getInstance()
	{
		CDCDigest hash= new CDCDigest();
		try
		{
			hash.initMD5Digest();
			return hash;
		}
		catch(RuntimeException ex)
		{
			log.error(ex.getMessage(), ex);
			return null;
		}
	}	
	
	/**
	 * Hashes source in the platform default charset; a runtime error, such as a null source, is
	 * logged and gives null.
	 */
	public String getDigestHexString(String source)
	{
		try
		{
			return getHexString(digest.digest(source.getBytes()));
		}
		catch (RuntimeException ex1)
		{
			log.error(ex1.getMessage(), ex1);
			return null;
		}
	}	
	
	public byte[] getDigestHexBytes(String source)
	{
		try
		{
			byte[] bytes= digest.digest(source.getBytes());
			return bytes;
		}
		catch (RuntimeException ex1)
		{
			log.error(ex1.getMessage(), ex1);
			return null;
		}		
	}
	
	public byte[] getDigestHexBytes(byte[] source)
	{
		try
		{
			byte[] bytes= digest.digest(source);
			return bytes;
		}
		catch (RuntimeException ex1)
		{
			log.error(ex1.getMessage(), ex1);
			return null;
		}		
	}
	
	/**
	 * Each byte becomes two hex digits, high nibble first. The byte 0xAB gives (0xab & 0xf0) >> 4
	 * = 10, 'a', then 0xab & 0x0f = 11, 'b'. Masking before the shift prevents sign extension.
	 */
	public static String getHexString(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i=0; i<bytes.length; i++) {
            sb.append(hexChar[(bytes[i] & 0xf0) >> 4]);
            sb.append(hexChar[bytes[i] & 0x0f]);
        }
        return sb.toString();
    }	
}
