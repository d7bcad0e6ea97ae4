/*
 * Binds the native license library through JNA into licenseLib when the class is initialized,
 * choosing the file suffix from the OS name. It looks for the file in the lib folder under the
 * home environment variable, or else in lib under the working directory.
 */
package com.lanmeren.license;

import com.lanmeren.license.log.Logger;
import com.sun.jna.Native;

import java.io.File;

public class LicenseLoader {

	static LibLicense licenseLib;
	static Boolean loaded = false;
	
	static{
		
		String home = System.getenv("JCSSERVER_HOME");
		String osName = System.getProperty("os.name").toLowerCase();
		File f;
		String libName = "libLicense";
		if (osName.contains("win")) {
			libName = libName + ".dll";
		} else if (osName.contains("linux")) {
			libName = libName + ".so";
		} else {
			Logger.logError(LicenseLoader.class, "unsupport OS type");
		}
		
		if (home != null && !home.isEmpty()) {
			f = new File(home + System.getProperty("file.separator")
					+ "lib" + System.getProperty("file.separator") + libName);
		} else {
			f = new File("lib", libName);
		}

		// If no file is found there, licenseLib stays null.
		if (f.exists()) {
			licenseLib = (LibLicense) Native
					.load(f.getAbsolutePath(), LibLicense.class);
		}
	}

}
