/*
 * Drops records whose key was already seen and passes each first occurrence through unchanged.
 * initialize records the positions of the key columns. transform builds a key from those columns,
 * or from every column when none is marked, turns it into a digest string with hashDigest, and
 * checks it against setKey, which keeps every digest for the transformer's lifetime. close logs
 * how many records passed and how many were filtered out.
 */
package com.lanmeren.dm.distinction;

import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.CompactHashSet;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

public class DistinctTransformer extends DMTransformer
{
	private static Log log = Log.logFor(DistinctTransformer.class);
	
	protected CompactHashSet setKey = null;
	protected DistinctionHashDigest hashDigest = DistinctionHashDigest.getInstance();
	/**
	 * True when at least one column is marked as a key; otherwise the whole record forms the key.
	 */
	protected boolean bHasKey = false;
	protected int[] keyPos = null;
	/**
	 * Defaults to true, so values are uppercased before hashing, and "ab" and "AB" count as the
	 * same key.
	 */
	protected boolean bIgnoreCase = true;
	
	protected long recDuplicated = 0;
	protected long recOutput = 0;
	
	protected void close() throws DMTransformerException {
		String msg = "Distinct Transformer ["+getName()+"]: output "+recOutput+
			" record(s) and filter out "+recDuplicated+" duplicated record(s).";
		log.message(msg);
	}

	public void initialize() throws DMTransformerException
	{
		if (initialized)
			return;
		
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}

		int keyCnt = 0;
		for (int col=0; col<columnMetaInput.size(); col++) {
			if (columnMetaInput.get(col).keyColumn) {
				bHasKey = true;
				keyCnt++;
			}
		}
		
		keyPos = new int[keyCnt];
		int keyCol = 0;
		for (int col=0; col<columnMetaInput.size(); col++) {
			if (columnMetaInput.get(col).keyColumn) 
				keyPos[keyCol++] = col;
		}
		
		setKey = new CompactHashSet(100000);
		
		initialized = true;
	}

	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		// A record whose field count differs from the metadata fails here instead of producing a
		// shifted key.
		if (record.size() != columnMetaInput.size()) {
			String	msg = "The input record size:" + record.size() + " is not equal to meta column size:"
					+ columnMetaInput.size();
			throw new DMTransformerException(msg);
		}
		StringBuffer keybuf = new StringBuffer();
		if (bHasKey) {
			for (int i = 0; i<keyPos.length; i++) {
				String s = record.getData(keyPos[i]);
				// Nulls become empty strings, so a null and an empty value count as duplicates.
				// A '\0' ends each value, so "AB"+"C" and "A"+"BC" give different keys.
				if (s == null) s = "";
				if (bIgnoreCase)
					keybuf.append(s.toUpperCase()).append('\0');
				else
					keybuf.append(s).append('\0');
			}
		} else {
			for (int i = 0; i<columnMetaInput.size(); i++) {
				String s = record.getData(i);
				if (s == null) s = "";
				if (bIgnoreCase)
					keybuf.append(s.toUpperCase()).append('\0');
				else
					keybuf.append(s).append('\0');
			}
		}
		
		// Only the digest is stored, not the key text; for example, the key values "a" and null
		// give "A\0\0" before hashing.
		String hashvalue = hashDigest.getDigestHexString(keybuf.toString());
		if (setKey.contains(hashvalue)) {
			++recDuplicated;
			// The repeated record is counted, and null is returned in its place.
			return null;
		}
		
		setKey.add(hashvalue);
		++recOutput;
		return record;
	}
}
