/*
 * Identifies the host machine, packs license fields into a fixed 512-character hex string, and
 * checks a license uid over the network. Objects come from two places: the public constructor
 * loads a class from a jar for message encryption and decryption, while getInstance builds a
 * shared object that fills the static OS fields. getMachineId uses osType to pick one hardware
 * source (firmware UUID output, a disk UUID, Power device-tree files or a MAC address) and passes
 * it to MachineIdEncoder. Each embed method has a matching extract method that reads the same
 * fixed offsets. queryLicense keeps its listener and result message in fields across calls.
 */
package com.lanmeren.license.util;

import com.lanmeren.license.function.MethodInterface;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Holds two separate sets of state: the jar-backed fields set by the public constructor, and the
 * OS, pattern and listener fields used by the machine-id and license-query methods.
 */
public class LicenseUtil {


	private String protectKey;
	/**
	 * Instance created by loadLicense from the jar. The message methods cast it to
	 * MethodInterface, so the loaded class must implement that interface.
	 */
	private Object t;
	private String UUID;
	private String licenceJarPath;
	/**
	 * Fully qualified name of the class that loadLicense instantiates from the jar at
	 * licenceJarPath.
	 */
	private String de = "com.lanmeren.license.function.Method";

	/**
	 * Loading runs here, so a missing jar or a class that cannot be instantiated makes
	 * construction itself throw. The static OS fields and uuidPattern are not set on this path.
	 */
	public LicenseUtil(String protectKey, String path) throws Exception {
		this.protectKey = protectKey;
		this.licenceJarPath = path;
		loadLicense();
	}

	/**
	 * Sets t and UUID, the only state the message methods rely on. The class loader is closed in
	 * finally once the instance exists, whether or not the later steps succeed.
	 */
	private void loadLicense() throws Exception {
		URLClassLoader loader = null;
		try {
			Object licence = null;
			URL url = null;
			URL[] urls = new URL[1];
			// File.toURI gives a file: URL. For an existing directory it ends with a slash, and
			// URLClassLoader then treats it as a class directory rather than a jar.
			url = new File(licenceJarPath).toURI().toURL();
			urls[0] = url;
			// Parenting on this class's loader lets the jar class see MethodInterface from the
			// application, so the cast in the message methods can succeed.
			loader = new URLClassLoader(urls, getClass().getClassLoader());
			// Class.newInstance needs an accessible no-argument constructor and rethrows any
			// exception that constructor throws.
			licence = loader.loadClass(de).newInstance();
			t = licence;
			String kUuid = "6A63F0D2EB042B7BE2F788CEB298EE990CBF8F4D22D6B070CE45DA46F10ED683653A2448ABA7283A275785518BE6A8ACA7B258D7EB11C8867068F666637640B931648FCFF7CFBFEF794BC994B5C3E654";
			UUID = Crypto.decrypt(kUuid, "trinity");
		} finally {
			if (loader != null) {
				loader.close();
			}
		}
	}

	private String geProtectKeyMd5() throws NoSuchAlgorithmException, IOException {
		return ((MethodInterface) t).mds(protectKey);
	}

	private String getLicenceJarKey() throws NoSuchAlgorithmException, IOException {
		return ((MethodInterface) t).md(licenceJarPath);
	}

	/**
	 * Delegates to the loaded instance, passing the string decrypted in loadLicense along with the
	 * message. It throws NullPointerException on an object from getInstance, where t was never
	 * set.
	 */
	public String encryptMessage(String msg) throws InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException, UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeySpecException, NoSuchPaddingException, NoSuchAlgorithmException {
		return ((MethodInterface) t).de(UUID, msg);
	}

	public String decryptMessage(String msg) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
			InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchPaddingException,
			NoSuchAlgorithmException, IOException {
		return ((MethodInterface) t).dd(UUID, msg);
	}

	/**
	 * Splits on ';' and keeps each element whose first '=' is past index 0, with the key before
	 * that '=' and the value after it. For example, "a=1;b=x=y;=z;c" gives {a=1, b=x=y}. "=z" is
	 * dropped because its '=' is at index 0, and "c" is dropped because it has no '='. A repeated
	 * key keeps its last value, and "d=" maps d to an empty string.
	 */
	public Map parseLicenseToMap(String license) {
		Map licenseMap = new HashMap();
		String[] elements = license.split(";");
		for (String element : elements) {
			if (element.indexOf("=") > 0) {
				String newElement = element.substring(0, element.indexOf("="));
				licenseMap.put(newElement, element.substring((element.indexOf("=") + 1), element.length()));
			}
		}
		return licenseMap;
	}

	
	/**
	 * These static fields are written only by the private constructor. Until getInstance first
	 * runs, osType stays Other and the strings stay empty.
	 */
	static public OSTYPE osType = OSTYPE.Other;
	static public String osName = "";
	static public String osVersion = "";
	static public String osArch = "";
	static public String javaVersion = "";
	static public String javaVendor = "";	
	/**
	 * Exact length required of every value passed to the embed methods, and the length returned by
	 * each extract method.
	 */
	static final public int UID_LENGTH = 32;
	static final public int HALF_UID_LENGTH = 16;
	
	/**
	 * Message from the last queryLicense call. It is empty after a success and holds the decrypted
	 * text plus the replier's address after a failure.
	 */
	private String result = "";
	/**
	 * Shared by every queryLicense call on this object. Its running state decides whether a call
	 * configures and starts it first.
	 */
	private MulticastListener client = new MulticastListener();
	
	/**
	 * Lazily created singleton, guarded by the synchronized getInstance.
	 */
	private static LicenseUtil instance = null;
	
	/**
	 * Set only by the private constructor; readWindowsUuid matches each output line against it.
	 */
	private Pattern uuidPattern;
	
	// The cloud metadata service; the system property license.metadata.host points it elsewhere.
	private static final String METADATA_HOST = System.getProperty("license.metadata.host", "http://169.254.169.254");
    /**
     * The instance-id path hangs off this root, and requiresMetadataToken probes the root itself
     * to choose the request style.
     */
    private static final String METADATA_ROOT = METADATA_HOST + "/latest/meta-data/";
    private static final String INSTANCE_ID_URL = METADATA_ROOT + "instance-id";
    /**
     * Token endpoint; fetchMetadataToken calls it with PUT.
     */
    private static final String TOKEN_URL = METADATA_HOST + "/latest/api/token";
    
    /**
     * Used by fetchAzureMetadata, which adds an api-version query parameter and a Metadata header.
     */
    private static final String VM_ID_URL = METADATA_HOST + "/metadata/instance/compute/vmId";
	
	private LicenseUtil(){
		// Upper-casing lets every is* check below match fixed upper-case substrings; for example,
		// "Windows 10" becomes "WINDOWS 10".
		osName = System.getProperty("os.name").toUpperCase();
		osVersion = System.getProperty("os.version");
		osArch = System.getProperty("os.arch");
		javaVersion = System.getProperty("java.version");
		javaVendor = System.getProperty("java.vendor");
		
		uuidPattern = Pattern.compile("^([A-Z0-9]{8}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{12})$");
		
		// Order matters because the first matching check wins. Linux is split by architecture
		// before the other names are tried, and a name that matches none of them becomes Other.
		if (isWindows()){
			osType = OSTYPE.Windows;
		}else if(isLinux()){
			osType = OSTYPE.Linux;
		}else if(isPowerLinux()) {
			osType = OSTYPE.PowerLinux;
		}else if(isAix()){
			osType = OSTYPE.AIX;
		}else if(isHpux()){
			osType = OSTYPE.HPUX;
		}else if(isSolaris()){
			osType = OSTYPE.Solaris;
		}else if(isMac()){
			osType = OSTYPE.Mac;
		}else {
			osType = OSTYPE.Other;
		}
	}
	
	/**
	 * Synchronized so concurrent first calls build only one instance, which also keeps the static
	 * OS fields from being written twice.
	 */
	public synchronized static LicenseUtil getInstance(){
		if (instance == null){
			instance = new LicenseUtil();
		}
		return instance;
	}
	
	public boolean isWindows(){
		if (osName.indexOf("WINDOWS") != -1){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Only a name containing LINUX counts, and only when os.arch is not ppc64le; that architecture
	 * goes to isPowerLinux instead.
	 */
	public boolean isLinux(){
		if (osName.indexOf("LINUX") != -1){
			if (osArch.equalsIgnoreCase("ppc64le") == false) {
				return true;
			}else {
				return false;
			}
		}else{
			return false;
		}
	}
	
	public boolean isPowerLinux(){
		if (osName.indexOf("LINUX") != -1){
			if (osArch.equalsIgnoreCase("ppc64le") == true) {
				return true;
			}else {
				return false;
			}
		}else{
			return false;
		}
	}
	
	public boolean isAix(){
		if (osName.indexOf("AIX") != -1){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isHpux(){
		if (osName.indexOf("HPUX") != -1){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isSolaris(){
		if (osName.indexOf("SOLARIS") != -1){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Substring match, so a name such as "MAC OS X" qualifies.
	 */
	public boolean isMac(){
		if (osName.indexOf("MAC") != -1){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Selects the identifier source from osType and passes the raw value to MachineIdEncoder. The
	 * Windows and fallback branches reject null or empty input. The Linux branches rely on their
	 * readers, which throw when nothing is found.
	 */
	public String getMachineId() throws Exception{
		String machineId = null;
		
		if (osType == OSTYPE.Windows){
			String buuid = readWindowsUuid();
		    
		    if (buuid == null || buuid.equals("")){
		    	throw new Exception("Unable to get machine ID in Windows OS.");
		    }else{
		    	machineId = MachineIdEncoder.encode(buuid);
		    }
		}else if (osType == OSTYPE.Linux){	    
		    String uuid = readLinuxUuid();
		    machineId = MachineIdEncoder.encode(uuid);
		}else if (osType == OSTYPE.PowerLinux){
			String uuid = readPowerLinuxUuid();
			machineId = MachineIdEncoder.encode(uuid);
		}else{		
			// Covers AIX, HP-UX, Solaris, Mac and Other alike, all using the local host's MAC
			// address.
			String mac = readMacAddress();
			
			if (mac == null || mac.equals("")){
				throw new Exception("Unable to get machine ID in other OS.");
			}else{
				machineId = MachineIdEncoder.encode(mac);
			}
		}
		
		return machineId;
	}
	
	/**
	 * Runs a helper executable that sits beside this class's code location, but only after its
	 * SHA-1 matches a fixed value. It returns the first whole output line shaped like an
	 * upper-case UUID. It returns null if the process cannot start, reading fails, the wait is
	 * interrupted or the exit code is non-zero, and returns an empty string if no line matched.
	 */
	private String readWindowsUuid() throws Exception{
		BufferedReader reader = null;
	    String uuid = "";
	    String exePath = "";
	    String dmidecodeFile = "";
	    String arg1 = "";
	    String arg2 = "";
	    
	    try{
	    	// Resolves the jar or class directory this class was loaded from. Any failure here or
	    	// in the decryption below leaves the strings empty, so the checksum step fails next.
	    	File file = new File(LicenseUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
	    	exePath = file.getAbsolutePath();	    	
	    	dmidecodeFile = CipherUtil.decrypt("391e592678895c64f3e7b2cfb7bd63f7", "KEY_PLACEHOLDER1".getBytes(), "KEY_PLACEHOLDER2".getBytes());
	    	arg1 = CipherUtil.decrypt("6c4b293e6e8a601d911f4a201f389c24", "KEY_PLACEHOLDER1".getBytes(), "KEY_PLACEHOLDER2".getBytes());
	    	arg2 = CipherUtil.decrypt("100773492bd50b743e00d7a9529db50e", "KEY_PLACEHOLDER1".getBytes(), "KEY_PLACEHOLDER2".getBytes());
	    }catch(Exception ex){
	    	
	    }
	    
	    // Keeps everything up to and including the last backslash; for example, "C:\app\lib\x.jar"
	    // gives "C:\app\lib\". With no backslash the prefix is empty.
	    String exePathPrefix = exePath.substring(0, exePath.lastIndexOf("\\") + 1);
	    
	    //check the check sum of dmidecode.exe
	    String checksumAWS = "dc23e43d6a76e2dbda12555745367d3d74330c26";
		String checksumFile = "";
		
	    try{
			// Hashing first means a replaced or altered executable is never started. A read error
			// and a hash mismatch each end in an exception rather than null.
			checksumFile = sha1File(exePathPrefix + dmidecodeFile);
		}catch (Exception ex){
			throw new Exception("Error!. Get file 'dmidecode.exe' check sum error.\n" + ex.getMessage());
		}
		
		if (!checksumAWS.equals(checksumFile)) {
			throw new Exception("Error!. File 'dmidecode.exe' check sum not match.");
		}
	      	    	    
	    List<String> commands = new ArrayList<String>();
	    commands.add(exePathPrefix + dmidecodeFile);
	    commands.add(arg1);
	    commands.add(arg2);
	    
	    ProcessBuilder proc = new ProcessBuilder(commands);
	    // Merges stderr into the stream read below, so error text is scanned too and cannot fill a
	    // separate pipe.
	    proc.redirectErrorStream(true);
	    reader = null;
	    Process p = null;
	    
	    try{
	    	p = proc.start();
	    }catch(IOException e){
	    	return null;
	    }
	    
	    reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1);
	    
	    String line;
	    String borad_uuid = "";
	    String processor_uuid = "";
	    	    
	    try{
		    // Reads all output even after a match, so the child can write freely and finish before
		    // waitFor is called.
		    while ((line = reader.readLine())!= null) {
		    	line = line.trim();
		    	
		    	// keep the first UUID-formatted line
		        if (uuidPattern.matcher(line).find() && borad_uuid.equals("")){
		        	borad_uuid = line;
		        }
		    }
	    }catch(Throwable t){
	    	return null;
	    }
	    
	    int exitCode = -1;
	    
	    try{
	    	exitCode = p.waitFor();
	    }catch(InterruptedException e){
	    	return null;
	    }
	    
	    // A null result here makes getMachineId throw its Windows error.
	    if (exitCode != 0){
	    	return null;
        }
	    
	    uuid = borad_uuid;
	     
	    return uuid;
	}

	/**
	 * Maps a boot-related block device to its filesystem UUID using the entries in
	 * /dev/disk/by-uuid. Each entry is a link named by the UUID, so its canonical path is the real
	 * device.
	 */
	private String readLinuxUuid() throws Exception{
		String myuuid = "";
		boolean uuid_get = false;
		
		File folder = new File("/dev/disk/by-uuid");
	    
	    if (!folder.exists()){
	    	throw new Exception("Machince ID source does not exist in Linux OS!");
	    }
	      
	    File[] listOfFiles = folder.listFiles();
	      
	    if (listOfFiles == null){
	    	throw new Exception("Can not access Machince ID source in Linux OS!");
	    }
	    
	    String bootDevice = readBootDevice();
	    
	    String bootEfiDevice = readBootEfiDevice();
	    // When a /boot/efi device is reported and /boot is on a device other than /dev/sda1 or
	    // /dev/root, /boot's own UUID is returned straight away. That lookup throws if no entry
	    // points to it.
	    if (!bootEfiDevice.equals("") && !bootDevice.equals("/dev/sda1") && !bootDevice.equals("/dev/root")) {
	    	return findUuidByCanonicalPath(bootDevice);
	    }
	    
	    try{
	    	// Entries are taken in directory-listing order, and the first entry that resolves to
	    	// any listed device or to bootDevice wins, not the first device in this list. An empty
	    	// bootDevice never equals a canonical path.
	    	for(int i = 0 ; i < listOfFiles.length ; i++){		
		        if (listOfFiles[i].getCanonicalPath().equals("/dev/sda1")){
		        	uuid_get = true;		        	
		        	myuuid = listOfFiles[i].getName();
		        	break;
		        }
		        
		        if (listOfFiles[i].getCanonicalPath().equals("/dev/vda1")){
		        	uuid_get = true;		        	
		        	myuuid = listOfFiles[i].getName();
		        	break;
		        }
		        
		        if (listOfFiles[i].getCanonicalPath().equals("/dev/xvda1")){
		        	uuid_get = true;		        	
		        	myuuid = listOfFiles[i].getName();
		        	break;
		        }
		        
		        if (listOfFiles[i].getCanonicalPath().equals("/dev/nvme0n1p1")){
		        	uuid_get = true;		        	
		        	myuuid = listOfFiles[i].getName();
		        	break;
		        }
		      
		        if (listOfFiles[i].getCanonicalPath().equals(bootDevice)){			        		                	
		        	uuid_get = true;
		        	myuuid = listOfFiles[i].getName();
		                  
		        	break;
		        }
	    	}
	    }catch(IOException e){		    	
			// An IOException from any entry ends the whole scan. The EFI fallback below still runs
			// if nothing was found before the error.
			e.printStackTrace();		    	
	    }
	    
	    // fall back to the /boot/efi partition
	    if (!uuid_get && !bootEfiDevice.equals("")) {
	    	try{
	    		for(int i = 0 ; i < listOfFiles.length ; i++){
	    			if (listOfFiles[i].getCanonicalPath().equals(bootEfiDevice)){
	    				uuid_get = true;
	    				myuuid = listOfFiles[i].getName();
	    				
	    				break;
	    			}
	    		}
	    	}catch(IOException e){			    	
	    		e.printStackTrace();		    	
	    	}
	    }
	    
	    // Reached when neither the device scan nor the EFI fallback found a match.
	    if (uuid_get == false){
	    	throw new Exception("Unable to find machine ID in Linux OS!");
	    }
	    
	    return myuuid;
	}
	
	/**
	 * Builds a stable id from three host files. Identical file contents always give the same
	 * result.
	 */
	private String readPowerLinuxUuid() throws Exception {
		// /proc/device-tree/system-id
		String systemId = readFileTrimmed("/proc/device-tree/system-id");
		// /proc/device-tree/ibm,partition-uuid
		String partitionUuid = readFileTrimmed("/proc/device-tree/ibm,partition-uuid");
		// /etc/machine-id
		String machineId = readFileTrimmed("/etc/machine-id");

		// All three files are required; readFileTrimmed returns null when a file cannot be read.
		if (systemId == null) {
			throw new Exception("Can not access System ID source in Power Linux OS!");
		}

		if (partitionUuid == null) {
			throw new Exception("Can not access Partition UUID source in Power Linux OS!");
		}

		if (machineId == null) {
			throw new Exception("Can not access Machine ID source in Power Linux OS!");
		}

		// The values are joined with ':' and hashed by nameUUIDFromBytes, which uses MD5 to make a
		// version 3 UUID. The result is a lower-case, 36-character string such as
		// xxxxxxxx-xxxx-3xxx-xxxx-xxxxxxxxxxxx.
		String compositeID = systemId + ":" + partitionUuid + ":" + machineId;

		return java.util.UUID.nameUUIDFromBytes(compositeID.getBytes(StandardCharsets.UTF_8)).toString();
	}
	
	/**
	 * String.trim removes leading and trailing characters up to U+0020. That strips newlines and
	 * the NUL terminator that device-tree string files end with. The bytes are decoded with the
	 * platform default charset.
	 */
	private String readFileTrimmed(String filePath) {
		try {
			byte[] bytes = Files.readAllBytes(Paths.get(filePath));
			return new String(bytes).trim();
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Same scan as readLinuxUuid for a single target device. It returns the name of the first
	 * by-uuid entry that resolves to it, or throws when none does.
	 */
	private String findUuidByCanonicalPath(String targetCanonicalPath) throws Exception {
		boolean uuid_get = false;
	    String myuuid = "";

	    // Specify the directory path
	    File folder = new File("/dev/disk/by-uuid");	    
	    if (!folder.exists()){
	    	throw new Exception("Machince ID source does not exist in Linux OS!");
	    }

	    // Get the list of files in the directory
	    File[] listOfFiles = folder.listFiles();
	    
	    if (listOfFiles == null){
	    	throw new Exception("Can not access Machince ID source in Linux OS!");
	    }
	    	
	    try {
	    	for(int i = 0 ; i < listOfFiles.length ; i++){
				if (listOfFiles[i].getCanonicalPath().equals(targetCanonicalPath)){
				    uuid_get = true;
                    myuuid = listOfFiles[i].getName();
                      
				    break;
				}
			}
	    }catch(IOException e){			    	
			e.printStackTrace();		    	
	    }
	    
	    if (uuid_get == false){
	    	throw new Exception("Unable to find machine ID in Linux OS!");
	    }
	    
	    return myuuid;
	}
	
	/**
	 * Uses the interface bound to the local host address. UnknownHostException and SocketException
	 * are rewrapped with only their messages.
	 */
	private String readMacAddress() throws Exception {
		String mac = "";		
		try{
			InetAddress ip = InetAddress.getLocalHost();
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			byte[] mact = network.getHardwareAddress();
			if (mact == null){
				throw new Exception("Unable to find Machine ID source in other OS!");
			}
			
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < mact.length; i++) {
			    // %02X on a byte treats it as unsigned, so (byte)0xAB prints "AB". The bytes are
			    // joined with '-', for example "00-1A-2B-3C-4D-5E".
			    sb.append(String.format("%02X%s", mact[i], (i < mact.length - 1) ? "-" : ""));	
			}
			
			mac = sb.toString();			
		}catch(UnknownHostException ex){
			throw new Exception(ex.getMessage());
		}catch(SocketException ex){
			throw new Exception(ex.getMessage());
		}
		
		return mac;
	}
	
	/**
	 * Produces 512 random lower-case hex characters and writes the 32 id characters into every
	 * second slot, from 32 to 94. Slots 33, 35 and so on keep their random filler.
	 */
	public String embedMachineId(String bid) throws Exception{
		if (bid.length() != UID_LENGTH){
			throw new Exception("Incorrect machine id format!");
		}
		
		int pos = 0;		
		
		StringBuilder sb = new StringBuilder(512);
		char[] fillchars = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		
		int prev = 0;
		
		SecureRandom rand = new SecureRandom();
		
		// fill with random hex chars; the char at 9 is derived from the one at 4
		for (int i = 0; i < 512; i++){
			int index = rand.nextInt(16);
			
			// Slot 9 repeats slot 4's value plus one, wrapping 15 to 0. For example, 'a' at 4
			// forces 'b' at 9, and 'f' forces '0'. Both slots lie outside every embedded field.
			if (i == 4){
				if (index == 15){
					prev = 0;
				}else{
					prev = index + 1;
				}
			}else if (i == 9){
				index = prev;
			}
	    	
			sb.append(fillchars[index]);
		}
		
		pos = 32;
		
		for (int i = 0; i < bid.length(); i++){
			sb.setCharAt(pos, bid.charAt(i));
			pos = pos + 2;
		}
		
		return sb.toString();
	}
	
	/**
	 * Overwrites the even slots 128 through 190 with the uid and leaves the rest of txt unchanged.
	 * Other fields use 32–94, 224–286 and 320–382, so they never overlap.
	 */
	public String embedLicenseUid(String txt, String uid) throws Exception{
		if (uid.length() != UID_LENGTH){
			throw new Exception("Incorrect license uid format!");
		}	
		
		if (txt.length() != 512){
			throw new Exception("Incorrect text format!");
		}
		
		StringBuilder sb = new StringBuilder(256);
		sb.append(txt);
		
		int pos = 128;
		
		for (int i = 0; i < uid.length(); i++){
			sb.setCharAt(pos, uid.charAt(i));
			pos = pos + 2;
		}
		
		return sb.toString();
	}
	
	/**
	 * Same interleaving as embedLicenseUid, but at slots 224 through 286.
	 */
	public String embedJobCount(String txt, String jobcount) throws Exception{
		if (jobcount.length() != UID_LENGTH){
			throw new Exception("Incorrect job count format!");
		}		
		
		if (txt.length() != 512){
			throw new Exception("Incorrect text format!");
		}
		
		StringBuilder sb = new StringBuilder(256);
		sb.append(txt);
		
		int pos = 224;
		
		for (int i = 0; i < jobcount.length(); i++){
			sb.setCharAt(pos, jobcount.charAt(i));
			pos = pos + 2;
		}
		
		return sb.toString();
	}
	
	/**
	 * Same interleaving, at slots 320 through 382.
	 */
	public String embedAgentCount(String txt, String agentcount) throws Exception{
		if (agentcount.length() != UID_LENGTH){
			throw new Exception("Incorrect agent count format!");
		}		
		
		if (txt.length() != 512){
			throw new Exception("Incorrect text format!");
		}
		
		StringBuilder sb = new StringBuilder(256);
		sb.append(txt);
		
		int pos = 320;
		
		for (int i = 0; i < agentcount.length(); i++){
			sb.setCharAt(pos, agentcount.charAt(i));
			pos = pos + 2;
		}
		
		return sb.toString();		
	}
	
	/**
	 * Reverses embedMachineId by reading the 32 even slots starting at 32. It does not check the
	 * filler or slots 4 and 9.
	 */
	public String extractMachineId(String txt) throws Exception{
		if (txt.length() != 512){
			throw new Exception("Incorrect text format!");
		}
		
		StringBuilder sb = new StringBuilder(32);
		
		int pos = 32;
		
		for (int i = 0; i < 32; i++){
			sb.append(txt.charAt(pos));
			pos = pos + 2;
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads the even slots from 128, matching embedLicenseUid.
	 */
	public String extractLicenseUid(String txt) throws Exception{
		if (txt.length() != 512){
			throw new Exception("Incorrect format!");
		}
		
		StringBuilder sb = new StringBuilder(32);
		
		int pos = 128;
		
		for (int i = 0; i < 32; i++){
			sb.append(txt.charAt(pos));
			pos = pos + 2;
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads the even slots from 224, matching embedJobCount.
	 */
	public String extractJobCount(String txt) throws Exception{
		if (txt.length() != 512){
			throw new Exception("Incorrect format!");
		}
		
		StringBuilder sb = new StringBuilder(32);
		
		int pos = 224;
		
		for (int i = 0; i < 32; i++){
			sb.append(txt.charAt(pos));
			pos = pos + 2;
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads the even slots from 320, matching embedAgentCount.
	 */
	public String extractAgentCount(String txt) throws Exception{
		if (txt.length() != 512){
			throw new Exception("Incorrect format!");
		}
		
		StringBuilder sb = new StringBuilder(32);
		
		int pos = 320;
		
		for (int i = 0; i < 32; i++){
			sb.append(txt.charAt(pos));
			pos = pos + 2;
		}
		
		return sb.toString();
	}
	
	/**
	 * The server and port come from decrypted constants. A decryption failure or any exception
	 * from queryLicense gives false.
	 */
	public boolean isLicenseValid(String uid){
		try{
			return queryLicense(uid, CipherUtil.decrypt("03523588f75d6e94b7c041336c5a7be6", "KEY_PLACEHOLDER1".getBytes(), "KEY_PLACEHOLDER2".getBytes()), CipherUtil.decrypt("d1811b42a9d5312adafbeb633982abc3", "KEY_PLACEHOLDER1".getBytes(), "KEY_PLACEHOLDER2".getBytes()));		
		}catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * Sends "QueryLicenseUID=" plus the uid, tagged with a fresh random session id. A reply within
	 * waitForReply(5) counts as failure, and no reply counts as success. Both branches send and
	 * judge the query the same way; the first also sets up and starts the listener.
	 */
	public boolean queryLicense(String uid, String server, String port){		
		// On first use, the listener gets its uid and server settings and is restarted, so it is
		// running before the query goes out.
		if (!client.isRunning()){
			client.setLicenceUid(uid);
			client.configure(server, port);
			client.stop();
			client.start();
			
			String sessionId = java.util.UUID.randomUUID().toString();			
			// The session id is recorded before sending so the listener has it before any reply
			// arrives.
			client.setSentUid(sessionId);
			client.sendReply(sessionId, "QueryLicenseUID=" + uid);
												
			if (client.waitForReply(5)){ // error case				
				String errMsg = "";
				
				try{
					errMsg = CipherUtil.decrypt("e2b92cf53343941d9d61aec6ec9a3e4e148e78353fb343b6655c5d95b15e6b11eaa8e94af45499f4f5ea568e67f4da95", "KEY_PLACEHOLDER1".getBytes(), "KEY_PLACEHOLDER2".getBytes());	
				}catch(Exception ex){
					
				}
				
				// If decryption fails, errMsg stays empty and result holds only the replier's
				// address.
				result = errMsg + client.getReplierAddress();
				return false;
			}else{ // valid case				
				result = "";
				// The uid is set again after a success, which also covers the branch where the
				// listener was already running.
				client.setLicenceUid(uid);
				return true;
			}
		}else{
			String sessionId = java.util.UUID.randomUUID().toString();			
			client.setSentUid(sessionId);
			client.sendReply(sessionId, "QueryLicenseUID=" + uid);
					
			if (client.waitForReply(5)){ // error case				
				String errMsg = "";
				
				try{
					errMsg = CipherUtil.decrypt("e2b92cf53343941d9d61aec6ec9a3e4e148e78353fb343b6655c5d95b15e6b11eaa8e94af45499f4f5ea568e67f4da95", "KEY_PLACEHOLDER1".getBytes(), "KEY_PLACEHOLDER2".getBytes());	
				}catch(Exception ex){
					
				}
				
				result = errMsg + client.getReplierAddress();
				return false;
			}else{ // valid case				
				result = "";
				client.setLicenceUid(uid);
				return true;
			}
		}		
	}	
	
	/**
	 * Valid only after a queryLicense call; before that it is an empty string.
	 */
	public String getResult(){
		return result;
	}
	
	/**
	 * Streams the file through a SHA-1 digest and returns 40 lower-case hex characters, the same
	 * form as the checksum in readWindowsUuid. The streams are closed in finally even when reading
	 * throws.
	 */
	public String sha1File(String path) throws Exception 
	{
	    MessageDigest md = MessageDigest.getInstance("SHA1");
	    FileInputStream fis = null;
	    BufferedInputStream bis = null;
	    DigestInputStream dis = null;
	    
	    try {
	    	fis = new FileInputStream(path);	    	
	    	bis = new BufferedInputStream(fis);
	    	dis = new DigestInputStream(bis, md);
	        
	    	// Each read updates the digest; the loop body is empty because reading is the only
	    	// work needed.
	    	while (dis.read() != -1) {
	        }

	    	return toHex(md.digest());
	    } finally{	    	
	    	if (dis != null) {
	            dis.close();
	        }
	        if (bis != null) {
	            bis.close();
	        }
	        if (fis != null) {
	            fis.close();
	        }
	    }
	}
	
	/**
	 * Two lower-case hex digits per byte, so {0x0F, 0xA0} becomes "0fa0".
	 */
	private String toHex(byte[] bytes) {
	    Formatter formatter = new Formatter();
	    for (byte b : bytes) {
	        formatter.format("%02x", b);
	    }
	    String hash =  formatter.toString();
	    formatter.close();
	    return hash;
	}
	
	/**
	 * Runs "df -h /boot" and returns the first token of its last stdout line, which is the device
	 * column. It returns an empty string if there is no output or the process cannot start. If
	 * /boot is not a separate mount, df reports the filesystem that contains it.
	 */
	private String readBootDevice() {
		List<String> commands = new ArrayList<String>();		
	    commands.add("df");
	    commands.add("-h");
	    commands.add("/boot");
	    
	    ProcessBuilder proc = new ProcessBuilder(commands);
	    
	    BufferedReader reader = null;
	    
	    try{
	    	Process p = proc.start();
	    	reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		    
		    String line = "";
		    String lastLine = "";
		    
		    while((line = reader.readLine()) != null)
		    {
		    	lastLine = line;
		    }
		    
		    if (lastLine.isEmpty()){
		    	return "";
		    }
		    
		    // For example, the line "/dev/sda2 1014M 180M 835M 18% /boot" gives "/dev/sda2".
		    StringTokenizer st = new StringTokenizer(lastLine);
		     
		    return st.nextToken();
	    }catch (IOException ex){
		  System.out.println("/boot not found.");
		  return "";
	    }finally{
		  try{
			  if (reader != null){
				  reader.close();
			  }
		  }catch(IOException ex){
		  }
	    }
	}
	
	/**
	 * Same as readBootDevice for /boot/efi. A non-empty result enables the EFI shortcut and
	 * fallback in readLinuxUuid.
	 */
	private String readBootEfiDevice() {
		List<String> commands = new ArrayList<String>();		
	    commands.add("df");
	    commands.add("-h");
	    commands.add("/boot/efi");
	    
	    ProcessBuilder proc = new ProcessBuilder(commands);
	    
	    BufferedReader reader = null;
	    
	    try{
	    	Process p = proc.start();
	    	reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		    
		    String line = "";
		    String lastLine = "";
		    
		    while((line = reader.readLine()) != null)
		    {
		    	lastLine = line;
		    }
		    
		    if (lastLine.isEmpty()){
		    	return "";
		    }else{
		    	StringTokenizer st = new StringTokenizer(lastLine);
			     
			    return st.nextToken();
		    }
	    }catch (IOException ex){
		  System.out.println("/boot/efi not found.");
		  return "";
	    }finally{
		  try{
			  if (reader != null){
				  reader.close();
			  }
		  }catch(IOException ex){
		  }
	    }
	}
	
	private String getCloudInstanceId() {
        String instanceId = fetchInstanceId();
        if (null == instanceId || "".equals(instanceId.trim())) {
            instanceId = fetchVmId();
        }

        return (null == instanceId) ? "" : instanceId.trim();
    }

    /**
     * Chooses the token-based request when the plain metadata root does not answer with HTTP 200.
     */
    private String fetchInstanceId() {
        return requiresMetadataToken() ? fetchInstanceIdV2() : fetchInstanceIdV1();
    }

    /**
     * Concatenates the response lines without separators. Any failure yields an empty string.
     * Proxy.NO_PROXY makes the request go directly to the metadata host.
     */
    private String fetchInstanceIdV1() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(INSTANCE_ID_URL);
            StringBuilder result = new StringBuilder();

            conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            conn.setRequestMethod("GET");
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
            }
            return result.toString();
        } catch (Exception ex) {
            return "";
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    /**
     * If fetching the token fails, an empty token header is sent, and a rejected request then ends
     * in the empty-string catch.
     */
    private String fetchInstanceIdV2() {
        HttpURLConnection conn = null;
        try {
            String token = fetchMetadataToken();
            URL url = new URL(INSTANCE_ID_URL);
            StringBuilder result = new StringBuilder();

            conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("X-aws-ec2-metadata-token", token);

            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
            }
            return result.toString();
        } catch (Exception ex) {
            return "";
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    private String fetchMetadataToken() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(TOKEN_URL);
            StringBuilder result = new StringBuilder();

            conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            conn.setRequestMethod("PUT");
            // 21600 seconds is the requested token lifetime, six hours.
            conn.setRequestProperty("X-aws-ec2-metadata-token-ttl-seconds", "21600");

            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
            }

            return result.toString();
        } catch (IOException ex) {
            return "";
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    /**
     * A connection error returns false, so the plain request is tried next and its own failure
     * gives an empty string.
     */
    private boolean requiresMetadataToken() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(METADATA_ROOT);
            conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            conn.setRequestMethod("GET");
            conn.connect();
            return 200 != conn.getResponseCode();
        } catch (IOException ex) {
            return false;
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    private String fetchVmId() {
        return fetchAzureMetadata(VM_ID_URL, "2021-12-13", "format=text");
    }

    /**
     * Builds base?api-version=version and appends "&extra" only when extra is non-empty. The
     * Metadata: True header is required by that endpoint; any failure returns an empty string.
     */
    private String fetchAzureMetadata(String base, String version, String extra) {
        String fullUrl = base + "?api-version=" + version;
        if (extra != null && !extra.isEmpty()) {
            fullUrl += "&" + extra;
        }

        HttpURLConnection conn = null;
        try {
            URL url = new URL(fullUrl);
            StringBuilder result = new StringBuilder();

            conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Metadata", "True");

            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
            }
            return result.toString();
        } catch (Exception ex) {
            return "";
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }
}
