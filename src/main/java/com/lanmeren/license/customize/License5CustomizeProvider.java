/*
 * Encrypts and decrypts strings through plugin classes listed in pluginClassNames, each created by
 * reflection the first time encrypt or decrypt is called. A plugin is kept only if the jar it
 * names exists in pluginDir and passes JarChecker.check, so pluginDir must be set before that
 * first call. Encryption uses one kept plugin chosen at random, while decryption tries the kept
 * plugins in list order until one succeeds.
 */
package com.lanmeren.license.customize;

import com.lanmeren.license.JarChecker;
import com.lanmeren.license.log.Logger;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class License5CustomizeProvider {

	private String[] pluginClassNames = {"com.lanmeren.trinity.license5.core.LicenseConcrete3","com.lanmeren.trinity.license5.core.LicenseConcrete4"};

	/**
	 * Created lazily by encrypt or decrypt and reused afterwards, so plugin loading runs once and
	 * a plugin rejected then is not retried.
	 */
	private static License5CustomizeProvider instance;

	private List plugins = new ArrayList();
	
	public static String pluginDir;
	
	/**
	 * Method encrypt
	 * 
	 * @param clearText
	 * @param compatibilityMode 互換モード
	 * @throws Exception
	 * 
	 */
	public static String encrypt(String clearText,boolean compatibilityMode) throws Exception {
		if (instance == null) {
			instance = new License5CustomizeProvider();
		}
		// With no plugin accepted during loading, encryption fails with LicenseCustomizeException
		// instead of returning anything.
		if(instance.plugins.size()==0){
			throw new LicenseCustomizeException();
		}
		else{
			// pick one of the loaded plugins at random
			int index = new SecureRandom().nextInt(instance.plugins.size());
			ILicenseCustomize plugin = (ILicenseCustomize) instance.plugins.get(index);
			return plugin.encrypeData(clearText,false);
		}
	}
	
	/**
	 * Method decrypt
	 * 
	 * @param encryptedText
	 * @throws LicenseCustomizeException
	 */
	public static String decrypt(String encryptedText) throws LicenseCustomizeException {
				
		if (instance == null) {
			instance = new License5CustomizeProvider();
		}
		// the first plugin that decrypts without error wins
		Iterator itr = instance.plugins.iterator();
		// decrypt has to try every plugin because encrypt may have used any of them; a plugin's
		// exception is swallowed so the next one gets a turn, and if none succeeds, or the list is
		// empty, LicenseCustomizeException is thrown.
		while(itr.hasNext()) {
		     ILicenseCustomize plugin = (ILicenseCustomize) itr.next();
		    try{
		    	 return plugin.decrypeData(encryptedText);
		     }catch(Exception e){
		     }
		}
		throw new LicenseCustomizeException();
	}

	/**
	 * Constructor License5CustomizeProvider
	 * 
	 */
	public License5CustomizeProvider() {
		loadPlugins();
	}

	/**
	 * Method loadPlugins
	 */
	private void loadPlugins() {

		// A failure for one class name, such as the class not being found or not implementing
		// ILicenseCustomize, is printed and the loop moves on, so the list may end up empty.
		for (String className : pluginClassNames) {
			try {
				
				ILicenseCustomize plugin = instantiate(className);

				String jarFileName = plugin.getFileName();
				
				if(jarFileName==null||(jarFileName.isEmpty())){
					Logger.logError(this.getClass(), "init '" + className + "' error, can't found jar file name.");
					continue;
				}
				
				// Existence is tested before the jar check so that a missing jar gets its own log
				// message.
				boolean exist = jarExists(jarFileName);
				if(exist){
					// check jar
					exist = validateJar(jarFileName);
					if(exist){
						plugins.add(plugin);
					}					
				}

			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method instantiate
	 * 
	 * @param plugin
	 * @throws Exception
	 */
	private ILicenseCustomize instantiate(String plugin) throws Exception {

		Class pluginClass = Class.forName(plugin);

		// newInstance needs an accessible no-argument constructor; exceptions it raises go up to
		// the catch in loadPlugins.
		return (ILicenseCustomize) pluginClass.newInstance();
	}

	/**
	 * Method validateJar
	 * 
	 * @param jarFileName
	 */
	private boolean validateJar(String jarFileName) {
		
		try {
			// An IOException from the check is logged and counts as rejection; other exceptions go
			// up to loadPlugins and also leave the plugin out.
			JarChecker.check(new File(pluginDir,jarFileName));
			return true;
		} catch (IOException e) {
			Logger.logError(this.getClass(), "Vaild jar '" + jarFileName + "' error, " + e.getMessage());
		}

		return false;
	}
	
	/**
	 * Method jarExists
	 * 
	 * @param jarFileName
	 */
	private boolean jarExists(String jarFileName) {	
		
		// When pluginDir is null, java.io.File resolves the jar name against the working
		// directory.
		boolean exist = new File(pluginDir,jarFileName).exists();
		
		if(!exist)
			Logger.logError(this.getClass(), "File '" + jarFileName + "' not exist");
		
		return exist;
	}
	
	/**
	 * Round-trips a sample string through encrypt and decrypt, setting pluginDir first because
	 * plugin loading reads it on the first call.
	 */
	public static void main(String[] args) throws Exception {
		pluginDir = "C:\\workspace_home\\trinity5\\com.lanmeren.trinity.license.control-java11\\lib";
		String enc = encrypt("ABC",false);
		System.out.println(enc);
		String dec = decrypt(enc);
		System.out.println(dec);
	}
}
