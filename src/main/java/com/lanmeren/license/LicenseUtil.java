/*
 * Loads a class from lib/license.jar under the working directory, uses it as a MethodInterface,
 * and builds a decryption key from it: the mds result of the protect key followed by the md result
 * of the jar path. validateLicense decrypts a license string with that key, parses it into
 * name=value pairs and checks the module id and the expiry date. The constructor must finish
 * before validateLicense, since loadMethod and key are set only in loadLicense. matchLicense and
 * getLocalIpSet compare a comma-separated IP list with the host's addresses.
 */
package com.lanmeren.license;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.license.function.MethodInterface;
import com.lanmeren.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseUtil
{
	
	private static Log log = Log.logFor(DMPluginUtil.class);
	/**
	 * validateLicense returns this exact string when all checks pass; any other return value is a
	 * message text.
	 */
	public static final String MODULE_ENABLED = "OK";
	private  String protectKey;
	private String licenseJar;
	/**
	 * Instance of className created from license.jar; each helper casts it to MethodInterface
	 * before calling it.
	 */
	private  Object loadMethod;
	/**
	 * Concatenation set in loadLicense, mds result first and md result second; swapping the order
	 * gives a different key.
	 */
	private  String key;

	private static final String defaultProtectKey="matrix";
	private static final String licenseJarName = "license.jar";
	/**
	 * Created with newInstance, so the class needs an accessible no-argument constructor and must
	 * implement MethodInterface or the casts below fail.
	 */
	private  String className = "com.lanmeren.license.function.Method";

	/**
	 * With a working directory of /app the jar path becomes /app/lib/license.jar; a missing jar or
	 * class surfaces here as DMException.
	 */
	public LicenseUtil() throws DMException
	{
		 this.protectKey = defaultProtectKey;
		 String pt_lib = System.getProperty("user.dir")+File.separatorChar+"lib";
		 this.licenseJar = pt_lib+System.getProperty("file.separator")+licenseJarName;
		 this.loadLicense();		 
	}
	
	/**
	 * Returns MODULE_ENABLED on success, else a message; it throws only when the key cannot be
	 * reversed. The machine id (the job's "#SMID#" entry) is handed on by the callers.
	 */
	public  String validateLicense(String id, String licenseHash, String mid) throws DMException {
		String licenseTxt = "";
		try{
			licenseTxt = decryptMessage(licenseHash);
			log.message("license: "+licenseTxt);
		}catch(Exception e){
			throw new DMException("Unable to reverse license key!", e);
		}
		// Pairs split on the first '=', so values may contain '='; "a=1;b;=c" yields only a→1,
		// because "b" has no '=' and "=c" has it at index 0; a repeated name keeps its last value.
		String[] arrayStr = licenseTxt.split(";");
		HashMap<String, String> licenseConf = new HashMap<String, String>();
		for (String atr : arrayStr) {
			if (atr.indexOf("=")>0) {
				licenseConf.put(atr.substring(0, atr.indexOf("=")), atr.substring(atr.indexOf("=") + 1, atr.length()));
			}
		}
		//validate modules
		if (!id.equals(licenseConf.get("module"))) {
			// A missing module entry counts as a mismatch; the id is checked before the expiry.
			return "Plugin ID is incorrect in license key.";
		}
		
		//validate expired time
		String exp = licenseConf.get("exp");
		if (exp==null) {
			return "License expired date not set!";
		}
		// The date pattern follows the separator used in exp, so today is formatted the same way
		// and both strings can be compared directly.
		String pattern ="";
		if (exp.indexOf("-") != -1){
			pattern="yyyy-MM-dd";
		}else if (exp.indexOf("/") != -1){
			pattern="yyyy/MM/dd";
		}
		SimpleDateFormat sf = new SimpleDateFormat(pattern);
		String today = sf.format(new Date());
		// Plain string comparison: zero-padded year-month-day text sorts like the dates, and an
		// exp equal to today still passes.
		if (exp.compareTo(today) < 0) {
			return "License expired!";
		}
		
		return MODULE_ENABLED;		
    }
	
	
	private  void loadLicense() throws DMException {	
		Object rabClass = null;
		URL[] url =new URL[1];
		try{
			url[0] = new File(licenseJar).toURI().toURL();
			// The current class loader is the parent, so MethodInterface resolves to the same type
			// on both sides of the cast.
			URLClassLoader loader = new URLClassLoader(url, this.getClass().getClassLoader());
			rabClass = loader.loadClass(className).newInstance();
			loadMethod = rabClass; 
			// Both parts come from the loaded helper, so they need loadMethod to be set first.
			String pkey = geProtectKeyMd5();
			String lkey = getLicenceJarKey();
			key = pkey + lkey;
		}catch(Exception ex){
			// Any failure while loading the jar, creating the class or building the key ends up in
			// this single DMException.
			throw new DMException("Unable to initiate license reader!", ex);
		}		
	}

	private  String geProtectKeyMd5()
			throws NoSuchAlgorithmException, IOException {
		MethodInterface method = (MethodInterface) loadMethod;
		return method.mds(protectKey);
	}
	private  String getLicenceJarKey()
			throws NoSuchAlgorithmException, IOException {
		MethodInterface method = (MethodInterface) loadMethod;
		return method.md(licenseJar);
	}

	private  String decryptMessage(String message)
			throws InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException, InvalidAlgorithmParameterException,
			InvalidKeySpecException, NoSuchPaddingException,
			NoSuchAlgorithmException, IOException {
		MethodInterface method = (MethodInterface) loadMethod;
		return method.dd(key, message);
	}
	
	//validate license file with IP list
	private static boolean matchLicense(String licenseIpStr) {
		String[] licenseIps = licenseIpStr.split(",");
		Set<String> ips = getLocalIpSet();
		for (String licenseIp : licenseIps) {
			if (ips.contains(licenseIp)) {
				return true;
			}
		}
		return false;
	}
	
	private static Set<String> getLocalIpSet() {
		Set<String> list = new HashSet<String>();
		Enumeration<NetworkInterface> e = null;
		try {
			// If the interface listing fails or yields null, an empty set is returned and no
			// license IP can match.
			e = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e1) {
		}
		if (e == null) {
			return list;
		}

		while (e.hasMoreElements()) {
			NetworkInterface ni = e.nextElement();
			Enumeration<InetAddress> e2 = ni.getInetAddresses();
			while (e2.hasMoreElements()) {
				InetAddress ip = e2.nextElement();
				if (Pattern.matches("/\\d*.\\d*.\\d*.\\d*", ip.toString())) {
					list.add(ip.toString().replaceAll("/", ""));
				}
			}
		}
		return list;
	}
	
}
