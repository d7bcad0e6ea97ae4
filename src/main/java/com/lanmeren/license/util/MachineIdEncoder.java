package com.lanmeren.license.util;

import com.lanmeren.license.customize.License3CustomizeProvider;

/**
 * STAND-IN that always refuses: the machine-id codec of the licence code (the encoding of machine
 * ids and the server machine-id records JCSServerLicense keeps through its licenseCodec) is not in
 * this tree. Every machine-id member throws, so each licence check that rests on it refuses.
 */
public class MachineIdEncoder {

	private static final String REFUSED = "The machine-id codec is not available; licence refused.";

	public static String encode(String id) throws Exception {
		throw new Exception(REFUSED);
	}

	public boolean instantiate(String hexData) throws Exception {
		throw new Exception(REFUSED);
	}

	public String loadPlugins() throws Exception {
		throw new Exception(REFUSED);
	}

	public String jarExists(String rawData) throws Exception {
		throw new Exception(REFUSED);
	}

	public String encryptMid(String licenseData, String licenseId) throws Exception {
		throw new Exception(REFUSED);
	}

	public String scrambleMid(String dbServerMid, String jobCount, String agentCount) throws Exception {
		throw new Exception(REFUSED);
	}

	/**
	 * The field was typed License3CustomizeProvider, whose static decrypt this call reached; it
	 * still does.
	 */
	public String decrypt(String dbServerMid) throws Exception {
		return License3CustomizeProvider.decrypt(dbServerMid);
	}
}
