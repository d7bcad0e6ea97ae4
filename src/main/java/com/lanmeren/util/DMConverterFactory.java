package com.lanmeren.util;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Factory for processing a String by a series of pre-configured DMConverters.
 *
 */
public class DMConverterFactory {
	
	private static Log log = Log.logFor(DMConverterFactory.class);
	
	/**
	 * Check whether a configuration key is set and not commented out with '#'.
	 * @param cfgKey key
	 * @return true if the key is non-blank and does not start with '#'
	 */
	public static boolean useTurnKey(String cfgKey) {
		
		// Only a leading '#' counts: the test runs on the untrimmed key, so " #x" still returns
		// true.
		if (cfgKey == null || cfgKey.trim().isEmpty()  || cfgKey.startsWith("#"))
			return false;		
		
		return true;
		
	}
	
	/**
	 * Run set of DMConverter on a given object 
	 * @param converters list of DMConverter
	 * @param obj input object
	 * @return converted object
	 * @throws UnsupportedEncodingException thrown out from any DMConverter
	 */
	public static String runConverters(List<DMConverter> converters, String obj) throws UnsupportedEncodingException {
		
		// A null list or null input passes the input back unchanged.
		if (converters == null || obj == null) 
			return obj;
		
		// Order matters: each converter gets the previous one's output, so the list order is the
		// order of application.
		for (DMConverter converter : converters) {
			String tmp = obj;
			obj = converter.convert(tmp);
		}		
		
		return obj;
	}

	/**
	 * read the converter configuration file (cfg/converter.conf under user.dir), produce a list of DMConverter
	 * @param cfgKeys pipe (|) delimited configuration entries
	 * @return List of DMConverter
	 * @throws FileNotFoundException configuration file does not exist
	 * @throws IOException I/O issue when reading configuration file
	 * @throws ClassNotFoundException class of a given DMConverter does not exist
	 * @throws InstantiationException can not instantiate a DMConverter  during configuration initialization
	 * @throws IllegalAccessException can not access to a DMConverter during configuration initialization 
	 */
	public static List<DMConverter> getConverter(String cfgKeys) throws FileNotFoundException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The list keeps the order of the keys in cfgKeys, which is the order runConverters
		// applies them.
		List<DMConverter> converters = new LinkedList<DMConverter>();

		// The default directory is used only when the user.dir property is unset.
		String cfgDir = System.getProperty("user.dir", "C:/JCS/JCSAgent") + "/cfg/";
		String cfgFile = cfgDir + "converter.conf";

		Properties p = new Properties();
		try (FileReader reader = new FileReader(cfgFile)) {
			p.load(reader);
		}
		// Set after loading, so this value replaces any cfg.dir entry in the file; converters can
		// read it in init to resolve their own files.
		p.put("cfg.dir", cfgDir);
		log.message("Config File: " + cfgFile + " = " + p.toString());		
		

		// The pipe is escaped because split takes a regular expression. For example, "a|b" yields
		// the keys a and b, and each needs an a.class / b.class entry.
		String[] cfgKeyArray = cfgKeys.split("\\|");

		for (String cfgKey : cfgKeyArray) {
			String className = p.getProperty(cfgKey + ".class");
			
			log.message("Initialing converter: " + className);		
			DMConverter converter = (DMConverter) Class.forName(className).newInstance();
			// Each converter receives the whole property set plus its own key, so it can look up
			// entries prefixed with that key.
			converter.init(p, cfgKey);

			converters.add(converter);
		}

		return converters;
	}
	
}
