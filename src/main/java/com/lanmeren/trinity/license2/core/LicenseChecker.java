/*
 * Decides whether a license key is valid on this machine and which named features it unlocks. A
 * single shared instance records the operating system and derives a machine id, from a helper
 * program on Windows or from a built-in key elsewhere. Each check splits the key's first 64
 * characters into two interleaved 32-character halves, turns them into AES-style key bytes and
 * decrypts the rest of the key to read features, an expiry and an embedded value. Results come
 * back as booleans or strings, and failures leave a message in a shared field that getError
 * returns. Some license ids are also confirmed over a multicast client.
 */
package com.lanmeren.trinity.license2.core;

import com.lanmeren.trinity.license2.multicast.LicenseMulticaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class LicenseChecker {
	
    /**
     * Shared static fields that only the constructor fills in. They keep their defaults (Other and
     * empty strings) until getInstance has run once.
     */
    public static OSTYPE osType = OSTYPE.Other;
    public static String osName = "";
    public static String osVersion = "";
    public static String osArch = "";
    public static String javaVersion = "";
    public static String javaVendor = "";
    
	/**
	 * Length of every magic string: two 16-character halves. swapHalves, toKeyBytes and
	 * toReversedKeyBytes all depend on exactly this length.
	 */
	public static final int MAGIC_LENGTH = 32;
	public static final int HALF_LENGTH = MAGIC_LENGTH / 2;
	/**
	 * Built-in 32-character magic strings. swapHalves(keyPartA) is the machine id off Windows and
	 * the reference half in extractFeatures and extractExpiry; decodeKeyB returns keyPartB
	 * swapped.
	 */
	private String keyPartA = "3b4baa9385a369cbba6d06f8a3023eac";
	private String keyPartB = "d1644bf49f83f154bc7a2e036fb4267b";
	/**
	 * Expiry text saved by verifyLicense and read later by isLicenseExpired. It stays empty until
	 * verifyLicense reaches its expiry step, so the order of calls matters.
	 */
	private String expiry = "";
	/**
	 * Message from the most recent failure, returned by getError. Failing paths overwrite it.
	 * Success paths leave it unchanged, except that the online registration clears it.
	 */
	private String errorMessage = "";
	/**
	 * One multicast client owned by this instance and reused across validateAndRegister calls. It
	 * is set up only while it is not running.
	 */
	private LicenseMulticaster client = new LicenseMulticaster();
	
	private static LicenseChecker instance = null;
	
    /**
     * Private, so only getInstance can build the object. It reads the system properties into the
     * static fields, upper-casing the OS name so the isX checks match regardless of case.
     */
    private LicenseChecker() {
        osName = System.getProperty("os.name").toUpperCase();
        osVersion = System.getProperty("os.version");
        osArch = System.getProperty("os.arch");
        javaVersion = System.getProperty("java.version");
        javaVendor = System.getProperty("java.vendor");
        
        // The first test that matches wins. For example, a name containing both WINDOWS and MAC
        // would become Windows, because the Windows test comes first.
        if (isWindows()) {
        	osType = OSTYPE.Windows;
        } else if (isLinux()) {
        	osType = OSTYPE.Linux;
        } else if (isAix()) {
        	osType = OSTYPE.AIX;
        } else if (isHpux()) {
        	osType = OSTYPE.HPUX;
        } else if (isSolaris()) {
        	osType = OSTYPE.Solaris;
        } else if (isMac()) {
        	osType = OSTYPE.Mac;
        } else {
        	osType = OSTYPE.Other;
        }
    }

    /**
     * Lazily creates the single instance. The method is synchronized so two threads calling it
     * first cannot both run the constructor and reset the static OS fields twice.
     */
    public synchronized static LicenseChecker getInstance() {
    	if (instance == null) {
        	instance = new LicenseChecker();
    	}
    	return instance;
    }

    /**
     * Each isX method is a substring test on the upper-cased osName. It returns true whenever the
     * token appears anywhere in the name.
     */
    public boolean isWindows() {
        if (osName.indexOf("WINDOWS") == -1) {
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isLinux() {
        if (osName.indexOf("LINUX") == -1) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isAix() {
        if (osName.indexOf("AIX") == -1) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isHpux() {
        if (osName.indexOf("HPUX") == -1) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isSolaris() {
        if (osName.indexOf("SOLARIS") == -1) {
            return false;
        } else {
            return true;
        }
    }
    
    public boolean isMac() {
        if (osName.indexOf("MAC") == -1) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Returns the id that a license key's first half must equal in the machine checks. On Windows
     * it comes from the helper tool and may be null; on Linux and every other OS it is the fixed
     * swapped keyPartA.
     */
    public String getMachineId() {
    	String id = null;
    	if (osType == OSTYPE.Windows) {
    		String rawId = readWindowsId();
    		// A failed, non-zero or empty tool result all become null. A null id then never equals
    		// a key half, so only the other condition of a machine check can pass.
    		if (rawId == null || rawId.equals("")) {
    			id = null;
    		} else {
    			id = StringUtil.decode(rawId);
    		}
    	} else if (osType == OSTYPE.Linux) {
    		// Linux and the fallback branch produce the same value, so every non-Windows machine
    		// shares one id.
    		id = swapHalves(keyPartA);
    	} else {
    		id = swapHalves(keyPartA);
    	}
    	return id;
    }
    
    // Runs a helper tool located next to this jar and returns the first line it prints
    private String readWindowsId() {
        // Failures in the next block are swallowed, leaving these values empty. A missing tool
        // name then makes builder.start fail, and the method returns null.
        String path = "";
    	String jarPath = "";
    	String toolName = "";
    	try {
    		jarPath = new File(LicenseChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getAbsolutePath();
    		toolName = Crypto.decrypt("391e592678895c64f3e7b2cfb7bd63f7", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
    	} catch (Exception e) {
    	}
    	// Keeps the directory part up to and including the last backslash. With a forward-slash
    	// path there is no backslash, lastIndexOf gives -1 and substring(0, 0) yields an empty
    	// prefix, so the tool is looked up by bare name.
    	path = jarPath.substring(0, jarPath.lastIndexOf("\\") + 1);
        
        List< String> command = new ArrayList< String>();
        command.add(path + toolName);
        
        ProcessBuilder builder = new ProcessBuilder(command);
        // Merges stderr into stdout, so the first line captured may be an error line rather than
        // an id; the exit-code check below still rejects a failing run.
        builder.redirectErrorStream(true);
        Process theProcess = null;
    	try {
    		theProcess = builder.start();
		} catch (IOException e1) {
			return null;
		}
        InputStream mystream = theProcess.getInputStream();
        InputStreamReader streamreader = new InputStreamReader(mystream);
        BufferedReader bufferedReader = new BufferedReader(streamreader, 1);
        
        String line;
        String idLine = "";
        try {
			// Reads the output to the end even after the first line is kept, so the child never
			// blocks on a full pipe before waitFor is reached.
			while ((line = bufferedReader.readLine()) != null) {
					if (idLine.equals("") == true) {
						idLine = line;
					}
			}
        } catch (Throwable t) {
            return null;
        }
        int exitValue = -1;
        try {
			exitValue = theProcess.waitFor();
		} catch (InterruptedException e) {
            return null;
		}
		// Any non-zero exit discards whatever was read. Only a clean run yields the first line.
		if (exitValue != 0) {
            return null;
		}
		return idLine;
    }
    
    /**
     * Runs a tool by its decrypted name, with no directory prefix, and pulls a quoted UUID from
     * its output. It returns null on launch, read, wait or exit failure. It returns an empty
     * string when the matching line has no single-quoted value.
     */
    private String readMacUuid() {
    	String uuid = "";
    	String toolName = "";
    	try {
    		toolName = Crypto.decrypt("49ffb9f46f142e12848d0826274114af", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
    	} catch (Exception e) {
    	}
        
        List< String> command = new ArrayList< String>();
        command.add(toolName);
        
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        Process theProcess = null;
    	try {
    		theProcess = builder.start();
		} catch (IOException e1) {
			return null;
		}
        InputStream mystream = theProcess.getInputStream();
        InputStreamReader streamreader = new InputStreamReader(mystream);
        BufferedReader bufferedReader = new BufferedReader(streamreader, 1);
        
        String line;
        String idLine = "";
        try {
			while ((line = bufferedReader.readLine()) != null) {
				// Either key may match, and a later matching line replaces an earlier one, so the
				// last match in the output wins.
				if (line.indexOf("smbios.system.uuid") != -1) {
					idLine = line.trim();
				}
				if (line.indexOf("system.hardware.uuid") != -1) {
					idLine = line.trim();
				}
			}
        } catch (Throwable t) {
            return null;
        }
        int exitValue = -1;
        try {
			exitValue = theProcess.waitFor();
		} catch (InterruptedException e) {
            return null;
		}
		if (exitValue != 0) {
            return null;
		}
		// Splits on "=" or whitespace together with the spaces around it. For example,
		// "smbios.system.uuid = 'ABCD-1234'" gives ["smbios.system.uuid", "'ABCD-1234'"]; fewer
		// than two parts, including the empty idLine when nothing matched, returns null.
		String[] parts = idLine.split("\\s*(=|\\s)\\s*");
        if (parts.length < 2) {
        	return null;
        }
        String rawUuid = parts[1].trim();
        // Only a value wrapped in single quotes is accepted, and the quotes are stripped:
        // "'ABCD-1234'" becomes "ABCD-1234". An unquoted value leaves uuid as "".
        if (rawUuid.startsWith("'") && rawUuid.endsWith("'")) {
        	uuid = rawUuid.substring(1, rawUuid.length() - 1);
        }
        return uuid;
    }

    /**
     * Applies the same swap to the built-in second magic string that is used on key halves.
     */
    public String decodeKeyB() {
    	return swapHalves(keyPartB);
    }
    
	// Swaps every other character of the first half with the matching one of the second half
	public String swapHalves(String magicString) {
		char[] buff = magicString.toCharArray();
		if (buff.length != MAGIC_LENGTH) {
			return magicString;
		}
		// Swaps only even positions 0, 2, …, 14 with 16, 18, …, 30, leaving odd positions in
		// place. For "ab…" of length 32, char 0 trades with char 16 and char 1 stays put. The swap
		// is its own inverse: applying it twice returns the input. Strings of any other length are
		// returned unchanged.
		for (int i = 0; i < HALF_LENGTH; i += 2) {
			char temp = buff[i];
			buff[i] = buff[i + HALF_LENGTH];
			buff[i + HALF_LENGTH] = temp;
		}
		return new String(buff);
	}
	
	/**
	 * Takes characters 0–15 and casts each to a byte, keeping only its low 8 bits. The result is a
	 * 16-byte key and characters 16–31 are ignored. Strings that are not exactly 32 characters are
	 * rejected with an exception.
	 */
	public byte[] toKeyBytes(String magicString) throws Exception {
		if (magicString.length() != MAGIC_LENGTH) {
			throw new Exception("magic string length is not " + MAGIC_LENGTH + ". " + "'" + magicString + "'");
		}
		char[] buff = magicString.toCharArray();
		byte[] bytes = new byte[HALF_LENGTH];
		for (int i = 0; i < HALF_LENGTH; i++) {
			bytes[i] = (byte) buff[i];
		}
		return bytes;
	}
    
	/**
	 * Takes characters 31 down to 16 in reverse: bytes[0] is char 31 and bytes[15] is char 16. The
	 * first half is ignored, and strings that are not exactly 32 characters throw.
	 */
	public byte[] toReversedKeyBytes(String magicString) throws Exception {
		if (magicString.length() != MAGIC_LENGTH) {
			throw new Exception("magic string length is not " + MAGIC_LENGTH + ". " + "'" + magicString + "'");
		}
		char[] buff = magicString.toCharArray();
		byte[] bytes = new byte[HALF_LENGTH];
		int s = 0;
		for (int i = MAGIC_LENGTH - 1; i >= HALF_LENGTH; i--) {
			bytes[s++] = (byte) buff[i];
		}
		return bytes;
	}

	/**
	 * Builds the first key from the forward first half of keyA and the second from the reversed
	 * second half of keyB. Any failure, including a wrong length, is rethrown with an "Encrypt
	 * failed" prefix.
	 */
	public String encrypt(String text, String keyA, String keyB) throws Exception {
		try {
			return Crypto.encrypt(text, toKeyBytes(keyA), toReversedKeyBytes(keyB));
		} catch (Exception e) {
			throw new Exception("Encrypt failed: " + e.getMessage());
		}
	}
	
	/**
	 * Passes ready-made key bytes straight to Crypto and only rewraps the exception message.
	 */
	public String encrypt(String text, byte[] keyA, byte[] keyB) throws Exception {
		try {
			return Crypto.encrypt(text, keyA, keyB);
		} catch (Exception e) {
			throw new Exception("Encrypt failed: " + e.getMessage());
		}
	}
	
	/**
	 * Mirror of the string-key encrypt. It throws on any failure, unlike the byte overload below.
	 */
	public String decrypt(String text, String keyA, String keyB) throws Exception {
		try {
			return Crypto.decrypt(text, toKeyBytes(keyA), toReversedKeyBytes(keyB));
		} catch (Exception e) {
			throw new Exception("Decrypt failed: " + e.getMessage());
		}
	}
	
	/**
	 * Never throws. On failure it records the message in errorMessage and returns null, so callers
	 * must test for null before using the result.
	 */
	public String decrypt(String text, byte[] keyA, byte[] keyB) {
		try {
			return Crypto.decrypt(text, keyA, keyB);
		} catch (Exception e) {
			errorMessage = "Decrypt failed: " + e.getMessage();
			return null;
		}
	}
	
	// Matches key against a comma separated list; "*" allows all, "prefix*" allows keys starting with prefix
	public boolean isAllowed(String key, String value) {
		// Entries are trimmed and lower-cased, and the key is lower-cased too, so matching ignores
		// case and spaces around commas. A "*" or an exact match stops the loop with true.
		boolean result = false;
		
		String[] entries = value.split(",");
		for (int i = 0; i < entries.length; i++) {
			String entry = entries[i].trim().toLowerCase();
			if (entry.equals("*")) {
				result = true;
				break;
			}
			if (entry.equals(key.toLowerCase())) {
				result = true;
				break;
			}
			int pos = entry.indexOf("*");
			if (pos == -1) {
				continue;
			} else {

				String left = entry.substring(0, pos);
				// Worked case: entry "report*" and key "Reporting" give pos 6 and left "report",
				// and 6 < 9 with "Reporting".substring(0, 6) lower-cased equal to "report", so
				// true. The length test is strict: the key "report" does not match "report*"
				// through this branch.
				if (left.length() < key.length()) {
					if (left.equals(key.substring(0, left.length()).toLowerCase())) {
						return true;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Decrypts with the string-key overload, so keyA and keyB are used as given without
	 * swapHalves. Any decryption failure gives false. If the plaintext has no ";", an exception
	 * carrying a decrypted message is thrown.
	 */
	public boolean checkFeatures(String name, String token, String keyA, String keyB) throws Exception {
		boolean result = false;
		
		String decrypted = "";
		try {
			decrypted = decrypt(token, keyA, keyB);
		} catch (Exception e) {
			return false;
		}
		
		int pos = decrypted.indexOf(";");
		if (pos == -1) {
			String newMessage = Crypto.decrypt("854bc4ba29f95fe0c208c9b0ce59132668befba3fa4782c9b179d1d840f0880e", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
			throw new Exception(newMessage);
		} else {
			// The feature list is the plaintext from index 3 up to the first ";". It is matched
			// with the same rules as isAllowed.
			String value = decrypted.substring(3, pos);
			String[] entries = value.split(",");
			for (int i = 0; i < entries.length; i++) {
				String entry = entries[i].trim().toLowerCase();
				if (entry.equals("*")) {
					result = true;
					break;
				}
				if (entry.equals(name.toLowerCase())) {
					result = true;
					break;
				}
				int na = entry.indexOf("*");
				if (na == -1) {
					continue;
				} else {

					String left = entry.substring(0, na);
					if (left.length() < name.length()) {
						if (left.equals(name.substring(0, left.length()).toLowerCase())) {
							return true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks the key against this machine and checks its expiry, returning false and setting
	 * errorMessage on each rejection. As a side effect it stores the expiry text in the expiry
	 * field that isLicenseExpired reads.
	 */
	public boolean verifyLicense(String licenseKey) {
		String today = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
		// The key must be at least 64 characters. The split below runs before the try block, so a
		// shorter key throws from charAt instead of returning false. For example, "aAbB…" puts a,
		// b, … into part1 and A, B, … into part2.
		StringBuffer part1 = new StringBuffer();
		StringBuffer part2 = new StringBuffer();
		
		// The first 64 characters interleave the two key halves; the rest is the encrypted token
		for (int i = 0; i < 64; i += 2) {
			part1.append(licenseKey.charAt(i));
			part2.append(licenseKey.charAt(i + 1));
		}
		String token = licenseKey.substring(64);
		String halfA = part1.toString(); 
		String halfB = part2.toString();
		
		String machineId = getMachineId();
		
		String decrypted = "";
		try {
			String keyA = swapHalves(halfA);
			String keyB = swapHalves(halfB);
			String valueUID = extractValue(licenseKey);
			String keyUID = Crypto.decrypt("c8fdce1cf93f79140fb05902c892a1b6", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
			// The key passes this gate if its embedded value equals the decrypted constant or its
			// first half equals this machine's id. It fails only when both differ.
			if (valueUID.equals(keyUID) == false && halfA.equals(machineId) == false) {
				String newMessage = Crypto.decrypt("6539ab7cd6fef81855d9778e0aa8d30c8462690661e02ffcd01e96da38bf12ffdbf0cac62a9479b3974a06497426c5a1", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return false;
			}
			// Each half is swapped back before becoming key bytes. If this overload returns null,
			// the indexOf call below throws and the outer catch turns that into false.
			decrypted = decrypt(token, toKeyBytes(keyA),  toReversedKeyBytes(keyB));
			int pos = decrypted.indexOf(Crypto.decrypt("e677f62467e2656622451552ce6c5933", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes()));
			if (pos == -1) {
				String newMessage = Crypto.decrypt("854bc4ba29f95fe0c208c9b0ce59132668befba3fa4782c9b179d1d840f0880e", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return false;
			} else {
				// Takes the text seven characters past the start of the found marker, trimmed, and
				// saves it in the expiry field.
				expiry = decrypted.substring(pos + 7).trim();
				String noExpiry = Crypto.decrypt("299773b020c1876f88ddc201a45b6885", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				// For the decrypted no-expiry value the license never expires, except when the
				// embedded value equals the constant, in which case it is rejected.
				if (expiry.equalsIgnoreCase(noExpiry) == true) {
					if (valueUID.equals(keyUID) == true) {
						String newMessage = Crypto.decrypt("1983da0160be69e13ace49c5896e95493484858ce63c5d1f1fdfbd9e1f2f32a632f3e1fb7bc36db809a46df96f8fc785", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
						errorMessage = newMessage;
						return false;
					}
					return true;
				}
				// Slashes become dashes and are then removed, so any of the three separator styles
				// reduces to bare digits. The parseInt call only checks that what is left is a
				// number.
				expiry = expiry.replaceAll("/", "-");
				String expiryDate = expiry.replaceAll("-", "");
				try {
					Integer.parseInt(expiryDate);
				} catch (NumberFormatException e) {
					String newMessage = Crypto.decrypt("25d245a05b5ea036e3ab62b1a5109e4b0c10ec91a4c03844b9cf85b46b94e3275e7ab4dc3db3c62d03c460acd872b819", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
					errorMessage = newMessage;
					return false;
				}
				// Plain string comparison, which follows day order only for equal-length digit
				// strings in yyyyMMdd form. The expiry day itself gives 0 and still passes; any
				// later day is positive and rejected.
				int result = today.compareTo(expiryDate);
				if (result > 0) {
					String newMessage = Crypto.decrypt("326f5b7b6e9ca4019227904b05b16498", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
					errorMessage = newMessage;
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Reads the field set by verifyLicense, so before that has run, an empty expiry counts as not
	 * expired. The no-expiry value also counts as not expired.
	 */
	public boolean isLicenseExpired() {
		try {
			String noExpiry = Crypto.decrypt("299773b020c1876f88ddc201a45b6885", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
			if (expiry.equalsIgnoreCase(noExpiry) == true) {
				return false;
			}
			if (expiry.equals("")) {
				return false;
			}
			String today = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
			// Removes the dashes that verifyLicense put in place of slashes, then compares the
			// same way; equal or earlier dates count as valid.
			int result = today.compareTo(expiry.replaceAll("-", ""));
			if (result <= 0) {
				return false;
			}
			String newMessage = Crypto.decrypt("326f5b7b6e9ca4019227904b05b16498", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
			errorMessage = newMessage;
			return true;
		} catch (Exception e) {
			// Any failure, including a failed decryption of the constant, is treated as expired.
			return true;
		}
	}

	/**
	 * Full check for one feature name: decrypt, format, machine gate, then verifyLicense, which
	 * repeats those steps and adds the expiry check. After that the name is matched against the
	 * feature list.
	 */
	public boolean validate(String name, String licenseKey) {
		boolean result = false;
		
		StringBuffer part1 = new StringBuffer();
		StringBuffer part2 = new StringBuffer();
		
		for (int i = 0; i < 64; i += 2) {
			part1.append(licenseKey.charAt(i));
			part2.append(licenseKey.charAt(i + 1));
		}
		String token = licenseKey.substring(64);
		String halfA = part1.toString(); 
		String halfB = part2.toString();
		
		String machineId = getMachineId();
		
		String decrypted = "";
		try {
			String keyA = swapHalves(halfA);
			String keyB = swapHalves(halfB);
			// Uses the non-throwing decrypt, so a bad token shows up here as null rather than
			// reaching the catch block.
			decrypted = decrypt(token, toKeyBytes(keyA), toReversedKeyBytes(keyB));
			if (decrypted == null) {
				String newMessage = Crypto.decrypt("8f04be3d41548cb8e21f2ca1c04c161a15cf45a6cef60ce368ae16bce77a29fe", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return false;
			}
			int pos = decrypted.indexOf(";");
			if (pos == -1) {
				String newMessage = Crypto.decrypt("854bc4ba29f95fe0c208c9b0ce59132668befba3fa4782c9b179d1d840f0880e", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return false;
			} else {
				String valueUID = extractValue(licenseKey);
				String keyUID = Crypto.decrypt("c8fdce1cf93f79140fb05902c892a1b6", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				if (valueUID.equals(keyUID) == false && halfA.equals(machineId) == false) {
					String newMessage = Crypto.decrypt("6539ab7cd6fef81855d9778e0aa8d30c8462690661e02ffcd01e96da38bf12ffdbf0cac62a9479b3974a06497426c5a1", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
					errorMessage = newMessage;
					return false;
				}
				// Runs the whole verification again, which also refreshes the expiry field and may
				// overwrite errorMessage with its own reason.
				boolean vl = verifyLicense(licenseKey);
				if (vl == false) {
					return false;
				}
				String nameToCheck = Crypto.decrypt("2062d101203d0d96d6d6474965c39932", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes()); 
				// The decrypted special name is accepted without consulting the feature list, but
				// only for keys whose embedded value differs from the constant.
				if (name.equals(nameToCheck) && valueUID.equals(keyUID) == false) {
					return true;
				}
				// Same slice as in checkFeatures: from index 3 up to the first ";". Only a failed
				// match sets a message; a success keeps whatever errorMessage held before.
				String value = decrypted.substring(3, pos);
				result = isAllowed(name, value);
				if (result == false) {
					String newMessage = Crypto.decrypt("363d3f7fa0ae1ef9fb25572da2d728c0ba78c8445c5bd9fe455a71d570da17880da62b8bfdc39b002713029a816bddb4", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
					errorMessage = newMessage;
				}
				return result;
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same checks as validate without the special-name shortcut. Once the feature list accepts the
	 * name, keys whose embedded value differs from the constant must also be confirmed online.
	 */
	public boolean validateAndRegister(String name, String licenseKey) {
		boolean result = false;
		
		StringBuffer part1 = new StringBuffer();
		StringBuffer part2 = new StringBuffer();
		
		for (int i = 0; i < 64; i += 2) {
			part1.append(licenseKey.charAt(i));
			part2.append(licenseKey.charAt(i + 1));
		}
		String token = licenseKey.substring(64);
		String halfA = part1.toString(); 
		String halfB = part2.toString();
		
		String machineId = getMachineId();
		
		String decrypted = "";
		try {
			String keyA = swapHalves(halfA);
			String keyB = swapHalves(halfB);
			decrypted = decrypt(token, toKeyBytes(keyA), toReversedKeyBytes(keyB));
			if (decrypted == null) {
				String newMessage = Crypto.decrypt("8f04be3d41548cb8e21f2ca1c04c161a15cf45a6cef60ce368ae16bce77a29fe", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return false;
			}
			int pos = decrypted.indexOf(";");
			if (pos == -1) {
				String newMessage = Crypto.decrypt("854bc4ba29f95fe0c208c9b0ce59132668befba3fa4782c9b179d1d840f0880e", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return false;
			} else {
				String valueUID = extractValue(licenseKey);
				String keyUID = Crypto.decrypt("c8fdce1cf93f79140fb05902c892a1b6", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				if (valueUID.equals(keyUID) == false && halfA.equals(machineId) == false) {
					String newMessage = Crypto.decrypt("6539ab7cd6fef81855d9778e0aa8d30c8462690661e02ffcd01e96da38bf12ffdbf0cac62a9479b3974a06497426c5a1", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
					errorMessage = newMessage;
					return false;
				}
				boolean vl = verifyLicense(licenseKey);
				if (vl == false) {
					return false;
				}
				String value = decrypted.substring(3, pos);
				result = isAllowed(name, value);
				if (result == false) {
					String newMessage = Crypto.decrypt("363d3f7fa0ae1ef9fb25572da2d728c0ba78c8445c5bd9fe455a71d570da17880da62b8bfdc39b002713029a816bddb4", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
					errorMessage = newMessage;
					return false;
				}
				// Keys whose embedded value equals the constant skip the online step.
				if (valueUID.equals(keyUID) == true) {
					return true;
				}
				// The key's second half (the odd-indexed characters) serves as the license id sent
				// to the multicast client.
				return validateOnline(halfB);
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Supplies two decrypted constants as the client configuration. A failure to decrypt either
	 * one returns false without contacting the client.
	 */
	public boolean validateOnline(String licenseId) {
		try {
			return validateAndRegister(licenseId, Crypto.decrypt("03523588f75d6e94b7c041336c5a7be6", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes()), Crypto.decrypt("d1811b42a9d5312adafbeb633982abc3", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes()));
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Queries the multicast client for the license id and maps its reply to a boolean plus
	 * errorMessage. Both branches send and wait the same way; they differ only in whether the
	 * client is set up first.
	 */
	public boolean validateAndRegister(String licenseId, String keyA, String keyB) {
		// Setup (uid, configure, stop, start) happens only while the client is not running, so
		// later calls reuse the first configuration even if other keys are passed.
		if (client.isRunning() == false) {
			client.setLicenseUid(licenseId);
			client.configure(keyA, keyB);
			client.stop();
	    	client.start();
	    	// A fresh random id is recorded as the last message id before sending, so the client
	    	// can tell which reply belongs to this request.
	    	String requestId = UUID.randomUUID().toString();
	    	client.setLastMessageId(requestId);
			client.send(requestId, "QueryLicenseUID=" + licenseId);
			// true means the query failed
			boolean signal = client.waitForReply(5);
			if (signal == true) {
				String decryptedErrorPrefix = "";
				try {
					decryptedErrorPrefix = Crypto.decrypt("e2b92cf53343941d9d61aec6ec9a3e4e148e78353fb343b6655c5d95b15e6b11eaa8e94af45499f4f5ea568e67f4da95", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				} catch (Exception e) {
				}
				// The failure message is the decrypted prefix followed by the client's reply
				// address. If the prefix cannot be decrypted, only the address is kept.
				errorMessage = decryptedErrorPrefix + client.getReplyAddress();
				return false;
			} else {
				// On success any earlier error text is cleared and the uid is set again. This is
				// the only path in the class that clears errorMessage.
				errorMessage = "";
				client.setLicenseUid(licenseId);
				return true;
			}
		} else {
	    	String requestId = UUID.randomUUID().toString();
	    	client.setLastMessageId(requestId);
			client.send(requestId, "QueryLicenseUID=" + licenseId);
			// true means the query failed
			boolean signal = client.waitForReply(5);
			if (signal == true) {
				String decryptedErrorPrefix = "";
				try {
					decryptedErrorPrefix = Crypto.decrypt("e2b92cf53343941d9d61aec6ec9a3e4e148e78353fb343b6655c5d95b15e6b11eaa8e94af45499f4f5ea568e67f4da95", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				} catch (Exception e) {
				}
				errorMessage = decryptedErrorPrefix + client.getReplyAddress();
				return false;
			} else {
				errorMessage = "";
				client.setLicenseUid(licenseId);
				return true;
			}
		}
	}
	
    /**
     * Returns the even-indexed characters 0, 2, …, 62 as a 32-character string. Keys shorter than
     * 64 characters throw.
     */
    public String firstHalf(String licenseKey) {
		StringBuffer part1 = new StringBuffer();
		StringBuffer part2 = new StringBuffer();
		
		for (int i = 0; i < 64; i += 2) {
			part1.append(licenseKey.charAt(i));
			part2.append(licenseKey.charAt(i + 1));
		}
		String halfA = part1.toString(); 
		@SuppressWarnings("unused")
		String halfB = part2.toString();
		
		return halfA;
    }
    
    /**
     * Returns the odd-indexed characters 1, 3, …, 63, the value validateAndRegister sends as the
     * license id.
     */
    public String secondHalf(String licenseKey) {
		StringBuffer part1 = new StringBuffer();
		StringBuffer part2 = new StringBuffer();
		
		for (int i = 0; i < 64; i += 2) {
			part1.append(licenseKey.charAt(i));
			part2.append(licenseKey.charAt(i + 1));
		}
		@SuppressWarnings("unused")
		String halfA = part1.toString(); 
		String halfB = part2.toString();
		
		return halfB;
    }
    
    /**
     * Returns the raw feature list (plaintext from index 3 to the first ";") or null with
     * errorMessage set.
     */
    public String extractFeatures(String licenseKey) {
		StringBuffer part1 = new StringBuffer();
		StringBuffer part2 = new StringBuffer();
		
		for (int i = 0; i < 64; i += 2) {
			part1.append(licenseKey.charAt(i));
			part2.append(licenseKey.charAt(i + 1));
		}
		String token = licenseKey.substring(64);
		String halfA = part1.toString(); 
		String halfB = part2.toString();
		
		String machineId = getMachineId();
		String decrypted = "";
		try {
			// Unlike verifyLicense, this gate compares the first half with the swapped keyPartA
			// instead of the embedded value. The key is accepted if the half matches that or this
			// machine's id.
			if (halfA.equals(swapHalves(keyPartA)) == false && halfA.equals(machineId) == false) {
				String newMessage = Crypto.decrypt("6539ab7cd6fef81855d9778e0aa8d30c8462690661e02ffcd01e96da38bf12ffdbf0cac62a9479b3974a06497426c5a1", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return null;
			}
			String keyA = swapHalves(halfA);
			String keyB = swapHalves(halfB);
			decrypted = decrypt(token, toKeyBytes(keyA), toReversedKeyBytes(keyB));
			if (decrypted == null) {
				String newMessage = Crypto.decrypt("8f04be3d41548cb8e21f2ca1c04c161a15cf45a6cef60ce368ae16bce77a29fe", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return null;
			}
			int pos = decrypted.indexOf(";");
			if (pos == -1) {
				String newMessage = Crypto.decrypt("854bc4ba29f95fe0c208c9b0ce59132668befba3fa4782c9b179d1d840f0880e", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return null;
			} else {
				String value = decrypted.substring(3, pos);
				return value;
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * Returns the key's expiry with slashes turned into dashes, or null with errorMessage set on
     * any failure.
     */
    public String extractExpiry(String licenseKey) {
		StringBuffer part1 = new StringBuffer();
		StringBuffer part2 = new StringBuffer();
		
		for (int i = 0; i < 64; i += 2) {
			part1.append(licenseKey.charAt(i));
			part2.append(licenseKey.charAt(i + 1));
		}
		String token = licenseKey.substring(64);
		String halfA = part1.toString(); 
		String halfB = part2.toString();
		
		String machineId = getMachineId();
		String decrypted = "";
		try {
			if (halfA.equals(swapHalves(keyPartA)) == false && halfA.equals(machineId) == false) {
				String newMessage = Crypto.decrypt("6539ab7cd6fef81855d9778e0aa8d30c8462690661e02ffcd01e96da38bf12ffdbf0cac62a9479b3974a06497426c5a1", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return null;
			}
			String keyA = swapHalves(halfA);
			String keyB = swapHalves(halfB);
			decrypted = decrypt(token, toKeyBytes(keyA), toReversedKeyBytes(keyB));
			if (decrypted == null) {
				String newMessage = Crypto.decrypt("8f04be3d41548cb8e21f2ca1c04c161a15cf45a6cef60ce368ae16bce77a29fe", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return null;
			}
			int pos = decrypted.indexOf(Crypto.decrypt("e677f62467e2656622451552ce6c5933", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes()));
			if (pos == -1) {
				String newMessage = Crypto.decrypt("854bc4ba29f95fe0c208c9b0ce59132668befba3fa4782c9b179d1d840f0880e", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return null;
			} else {
				// Same offset as verifyLicense: seven characters past the start of the marker,
				// trimmed.
				String expDate = decrypted.substring(pos + 7).trim();
				String noExpiry = Crypto.decrypt("299773b020c1876f88ddc201a45b6885", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				if (expDate.equalsIgnoreCase(noExpiry) == true) {
					// The no-expiry value is reported as a fixed far-future date string, so
					// callers always receive a date-shaped result.
					return "2099-12-31";
				} else {
					return expDate.replaceAll("/", "-");
				}
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * Returns the value that every gate compares with the decrypted constant, without any machine
     * check of its own. For example, a marker at index 10 and the next ";" at index 22 return
     * characters 15–21.
     */
    public String extractValue(String licenseKey) {
		StringBuffer part1 = new StringBuffer();
		StringBuffer part2 = new StringBuffer();
		
		for (int i = 0; i < 64; i += 2) {
			part1.append(licenseKey.charAt(i));
			part2.append(licenseKey.charAt(i + 1));
		}
		String token = licenseKey.substring(64);
		String halfA = part1.toString(); 
		String halfB = part2.toString();
		
		String decrypted = "";
		try {
			String keyA = swapHalves(halfA);
			String keyB = swapHalves(halfB);
			decrypted = decrypt(token, toKeyBytes(keyA), toReversedKeyBytes(keyB));
			if (decrypted == null) {
				String newMessage = Crypto.decrypt("8f04be3d41548cb8e21f2ca1c04c161a15cf45a6cef60ce368ae16bce77a29fe", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return null;
			}
			int pos = decrypted.indexOf(Crypto.decrypt("cd86d4953e0fe0dedae3d1592def9861", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes()));
			if (pos == -1) {
				String newMessage = Crypto.decrypt("854bc4ba29f95fe0c208c9b0ce59132668befba3fa4782c9b179d1d840f0880e", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
				errorMessage = newMessage;
				return null;
			} else {
				// Searches for ";" from the marker onwards, so a ";" earlier in the plaintext is
				// ignored. Without one after the marker, null is returned.
				int pos2 = decrypted.indexOf(";", pos);
				if (pos2 == -1) {
					String newMessage = Crypto.decrypt("854bc4ba29f95fe0c208c9b0ce59132668befba3fa4782c9b179d1d840f0880e", "3b4baa9385a369cb".getBytes(), "ba6d06f8a3023eac".getBytes());
					errorMessage = newMessage;
					return null;
				} else {
					return decrypted.substring(pos + 5, pos2);
				}
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
			return null;
		}
    }

	/**
	 * Holds only the latest failure; a successful call made after a failure can still return the
	 * older message.
	 */
	public String getError() {
		return errorMessage;
	}
}
