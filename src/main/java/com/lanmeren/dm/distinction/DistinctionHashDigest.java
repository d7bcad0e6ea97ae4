package com.lanmeren.dm.distinction;

import com.lanmeren.dm.cdc.CDCDigest;

/**
 * Digest of a distinction key: the MD5 of the key text as 32 lowercase hex chars, taken with the
 * CDC digest. Each instance holds its own MessageDigest, so one instance serves one thread.
 */
public class DistinctionHashDigest
{
	private CDCDigest digest = CDCDigest.getInstance();

	public static DistinctionHashDigest getInstance()
	{
		return new DistinctionHashDigest();
	}

	public String getDigestHexString(String source)
	{
		return digest.getDigestHexString(source);
	}
}
