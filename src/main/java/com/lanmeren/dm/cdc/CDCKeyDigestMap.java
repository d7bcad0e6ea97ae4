/*
 * Holds one page's sorted key-to-digest map and saves or loads it with Java serialization as
 * cdc_kd_page<pageId>.map under the data store path. writeToFile also caches the first and last
 * keys, so getFirstKey and getLastKey still answer after clearKDMap drops the map.
 * setDataStorePath belongs before readFromFile or writeToFile; with a null path java.io.File
 * resolves the name against the working directory.
 */
package com.lanmeren.dm.cdc;

import com.lanmeren.dm.core.DMTransformerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

public class CDCKeyDigestMap
implements Serializable
{
	private static final long serialVersionUID = -3922742340713810136L;

	private int pageId = 0;
	private String firstKey = null;
	private String lastKey = null;
	private String uuid = null;
	private String dataStorePath = null;

	/**
	 * TreeMap keeps keys in natural String order, which is what makes firstKey and lastKey the
	 * smallest and largest keys.
	 */
	private SortedMap<String,String> keyDigestMap = null;

	
	public CDCKeyDigestMap()
	{
		pageId = 0;
		keyDigestMap = new TreeMap<String,String>();
		// The UUID is random per instance and is not written to the page file, so readFromFile
		// leaves it unchanged.
		uuid = UUID.randomUUID().toString();
	}
	
	public CDCKeyDigestMap (int id)
	{
		pageId = id;
		keyDigestMap = new TreeMap<String,String>();
		uuid = UUID.randomUUID().toString();
	}
	
	public void setDataStorePath(String path)
	{
		dataStorePath = path;
	}
	
	public void put (String key, String digest)
	throws DMTransformerException
	{
		keyDigestMap.put(key, digest);
	}
	
	public String getDigest(String key)
	throws DMTransformerException
	{
		return keyDigestMap.get(key);
	}
	
	public String getUuid()
	{
		return uuid;
	}
	
	public void readFromFile()
	throws DMTransformerException
	{
		String filename = "cdc_kd_page" + pageId + ".map";
		try {
			File objectFile = new File( dataStorePath, filename );
			FileInputStream fis = new FileInputStream( objectFile );
			try {
				ObjectInputStream ois = new ObjectInputStream( fis );
				@SuppressWarnings("unchecked")
				TreeMap<String,String> readObject = (TreeMap<String,String>) ois.readObject();
				// the old map is replaced only once the new one has been read
				keyDigestMap = readObject;
				ois.close();
			}
			finally {
				fis.close();
			}
		}
		catch (IOException e1) {
			DMTransformerException ex = new DMTransformerException(e1);
			throw ex;
		}
		catch (ClassNotFoundException e2) {
			DMTransformerException ex = new DMTransformerException(e2);
			throw ex;
		}	
	}
	
	public void writeToFile()
	throws DMTransformerException
	{
		String filename = "cdc_kd_page" + pageId + ".map";
		try {
			File objectFile = new File( dataStorePath, filename );
			FileOutputStream fos = new FileOutputStream( objectFile );
			try {
				ObjectOutputStream oos = new ObjectOutputStream( fos );
				oos.writeObject( keyDigestMap );
				oos.flush();
				oos.close();
			}
			finally {
				fos.close();
			}
			
			// The bounds are cached only after the file is written, so a failed write keeps the
			// earlier values.
			int size = keyDigestMap.size();
			firstKey = (size == 0 ? null : keyDigestMap.firstKey() );
			lastKey = (size == 0 ? null : keyDigestMap.lastKey() );
		}
		catch (IOException e) {
			DMTransformerException ex = new DMTransformerException(e);
			throw ex;
		}	
	}
	
	public void clearKDMap()
	{
		keyDigestMap.clear();
		// Afterwards put and getDigest fail on the null map, while size returns 0 and the key
		// getters fall back to the cached bounds.
		keyDigestMap = null;
	}
	
	public int size()
	{
		return (keyDigestMap != null ? keyDigestMap.size() : 0 );
	}
	
	public String getFirstKey()
	{
		return ((keyDigestMap != null && keyDigestMap.size() > 0) ? keyDigestMap.firstKey() : firstKey );
	}

	public String getLastKey()
	{
		return ((keyDigestMap != null && keyDigestMap.size() > 0) ? keyDigestMap.lastKey() : lastKey );
	}
	
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();
		// Prints the cached bounds, which stay null until the first successful writeToFile.
		sbuf.append("Page["+pageId+"]; UUID="+uuid+"\n");
		sbuf.append("FirstKey="+firstKey+", LastKey="+lastKey+"\n");
		return sbuf.toString();
	}
}
