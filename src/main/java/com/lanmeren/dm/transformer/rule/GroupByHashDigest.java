package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.cdc.CDCDigest;

/**
 * Digest of a record's group-by values, used as the group key of the aggregate rules. It is the
 * MD5 hex string of CDCDigest (32 hex chars, so never "*", which stands for no group-by).
 * MessageDigest keeps state, so getInstance gives each caller its own digest.
 */
public class GroupByHashDigest {

	private final CDCDigest digest = CDCDigest.getInstance();

	public static GroupByHashDigest getInstance() {
		return new GroupByHashDigest();
	}

	public String getDigestHexString(String source) {
		return digest.getDigestHexString(source);
	}
}
