package com.lanmeren.license.util;

import com.lanmeren.license.function.MethodInterface;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseUtil {

	private String protectKey;
	private Object t;
	private String UUID;
	private String licenceJarPath;
	private String de = "com.lanmeren.license.function.Method";

	public LicenseUtil(String protectKey, String path) throws Exception {
		this.protectKey = protectKey;
		this.licenceJarPath = path;
		loadLicense();
	}

	private void loadLicense() throws Exception {
		URLClassLoader loader = null;
		try {
			Object licence = null;
			URL url = null;
			URL[] urls = new URL[1];
			url = new File(licenceJarPath).toURI().toURL();
			urls[0] = url;
			loader = new URLClassLoader(urls, getClass().getClassLoader());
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

}
