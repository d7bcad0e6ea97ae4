/*
 * Loads plugin classes and JDBC drivers through PathClassLoader instances and opens JDBC
 * connections. The jar locations come from the com.lanmeren.dis.server.home system property, or
 * from user.dir when that property is unset. The public getPluginClass first builds a loader from
 * the plugin element's jar attribute and prop children. It then checks the class's DMLicenseCkeck
 * annotation against the supplied licenses map. The connect method logs the driver and database
 * metadata for each connection it opens. A failure while logging that metadata doesn't affect the
 * connection it returns.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.license.DMLicenseCkeck;
import com.lanmeren.license.LicenseUtil;
import com.lanmeren.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;

public abstract class DMPluginUtil {
	private static Log log = Log.logFor(DMPluginUtil.class);
	/**
	 * Key in the licenses map whose value is passed to LicenseUtil as the third argument for every
	 * license check.
	 */
	private final static String SYSTEM_MID_KEY= "#SMID#";
	
	
	/**
	 * The class is loaded before its license is checked. The check throws DMException, so an
	 * unlicensed class is never returned.
	 */
	public static Class<?> getPluginClass(String className,Element pluginElem, Map<String,String> licenses) 
			throws MalformedURLException, ClassNotFoundException, DMException{
		Class<?> clazz = getPluginClass(className, pluginElem);
		
		validateLicense(clazz, licenses);
		
		return clazz;
	}
	
	
	/**
	 * A class without the annotation passes. Otherwise its license code is looked up under the
	 * annotation's id, and any result from LicenseUtil other than "OK" is treated as the failure
	 * message.
	 */
	private static void validateLicense(Class<?> clazz, Map<String,String> licenses) throws DMException {
		DMLicenseCkeck licenseCheck = clazz.getAnnotation(DMLicenseCkeck.class);
		if(licenseCheck == null)
			return;
		
		String licenseCode = licenses.get(licenseCheck.id());
		if(licenseCode == null) {
			String message = "Plugin " + clazz.getName() + " has no license registered.";
			log.error(message);
			throw new DMException(message);
		}
		
		LicenseUtil licenseUtil = new LicenseUtil();
		String msg = licenseUtil.validateLicense(licenseCheck.id(), licenseCode, licenses.get(DMPluginUtil.SYSTEM_MID_KEY));
		if(!"OK".equals(msg)) {
			String message = "Plugin license validation failed: " + msg;
			log.error(message);
			throw new DMException(message);
		}
		
	}


	/**
	 * Get JDBC driver instance.
	 * @param className - driver class name
	 * @param jdbcDbType - driver file name
	 * @return Driver instance
	 * @throws MalformedURLException - MalformedURLException
	 * @throws ClassNotFoundException - ClassNotFoundException
	 * @throws InstantiationException - InstantiationException
	 * @throws IllegalAccessException - IllegalAccessException
	 */
	public static Driver getDriver(String className,String jdbcDbType) 
			throws MalformedURLException, ClassNotFoundException, InstantiationException, IllegalAccessException{
		// For example, if the home property is unset, user.dir is /opt/app and jdbcDbType is
		// "mydb", jars are loaded from /opt/app/lib/jdbc/mydb.
		String driverPath = getDriverPath();
		PathClassLoader loader = new PathClassLoader(driverPath+jdbcDbType);
		Class<?> cls = loader.getClass(className);
		// newInstance needs a public no-argument constructor on the driver class.
		return (Driver)cls.newInstance();	
	}

	/**
	 * Connect to the database with the given information.
	 * @param driver - JDBC driver
	 * @param jdbcURL - JDBC URL
	 * @param jdbcUser - Username of the database to connect to
	 * @param jdbcPassword - Password of the database to connect to
	 * @return Connection instance
	 * @throws SQLException - SQLException
	 */
	public static Connection connect(Driver driver,String jdbcURL,String jdbcUser,String jdbcPassword) throws SQLException {
		Properties info = new Properties();
		info.put("user",jdbcUser);
		info.put("password",jdbcPassword);
		
		if (null != driver)
			log.message("JDBC driver class: " + driver.getClass().getName() + ". version "+driver.getMajorVersion()+"-"+ driver.getMinorVersion());
			
		Connection connection = null;
		try {
			// Under JDBC, a driver returns null for a URL it doesn't accept, so the result may be
			// null. In that case no metadata is logged.
			connection = driver.connect(jdbcURL, info);
			return connection;
		}catch(SQLException e) {
			throw e;
		} finally {
			// The finally block runs after the return value is fixed. Its own exceptions are
			// caught so that logging can't replace the returned connection with an error.
			if (null != connection) {
				// print out the connection metadata
				try {
					DatabaseMetaData meta = connection.getMetaData();
					if (null != meta) {
						StringBuffer buf = new StringBuffer();
						buf.append("Database Product Name: ").append(meta.getDatabaseProductName())
								.append("\n\tDatabase Product Version: ").append(meta.getDatabaseProductVersion())
								.append("; major: ").append(meta.getDatabaseMajorVersion())
								.append(", minor: ").append(meta.getDatabaseMinorVersion())
								.append("\n\tJDBC Driver Name: ").append(meta.getDriverName())
								.append("\n\tJDBC Driver Version: ").append(meta.getDriverVersion())
								.append("; major: ").append(meta.getDriverMajorVersion())
								.append(", minor: ").append(meta.getDriverMinorVersion());
						log.message(buf.toString());
					} else {
						log.warning("The database metadata is missing.");
					}	
				} catch (SQLException e) {
					log.warning("There was an errory getting the database metadata: " + e.getMessage() + ", state="
								+ e.getSQLState() + ", error code=" + e.getErrorCode());
				} catch (Exception e){
					log.warning("There was an errory getting the database metadata: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Get Class from dmplugin.jar or its external plugins, 
	 * if JDBC driver is needed it also loads driver into ClassLoader.
	 * @param className - className
	 * @param pluginElem - plugin element from DM xml document
	 * @return Class
	 * @throws MalformedURLException - MalformedURLException
	 * @throws ClassNotFoundException - ClassNotFoundException
	 */
	private static Class<?> getPluginClass(String className,Element pluginElem) throws MalformedURLException, ClassNotFoundException{
		log.debug(">>getPluginClass:"+className);

		// JDBC_DBTYPE and LIB_TYPE keep their last value if repeated. Each LIB_VER adds one more
		// directory.
		List<Element> list = pluginElem.getChildren("prop");
		String jdbcType = null; 
		String libType = null;
		List<String> libDir = new LinkedList<String>();
		for(Element ele:list){
			String name = ele.getAttributeValue("name");
			String value = ele.getAttributeValue("value");
			if("JDBC_DBTYPE".equals(name)){
				jdbcType = value;
			}else if("LIB_TYPE".equals(name)){
				libType = value;
			}else if("LIB_VER".equals(name)){
				libDir.add(value);
			}
		}
		
		String external = pluginElem.getAttributeValue("jar");

		log.debug(">>jdbcType:"+jdbcType);
		
		String dmPluginJar = getDmPluginPath();
		// A missing or empty jar attribute means no external plugin jar is added to the loader.
		String dmExtPluginJar = (external!=null && external.length()>0)? getExtDmPluginPath(external):null;
		
		PathClassLoader loader = new PathClassLoader(dmPluginJar,dmExtPluginJar);
		
		if(jdbcType!=null && jdbcType.length()>0){
			String driverPath = getDriverPath();
			loader.addJarUrls(driverPath + jdbcType);
		}
		// LIB_VER entries are ignored without a LIB_TYPE. The path always starts at user.dir. For
		// example, LIB_TYPE "Abc" with LIB_VER "1.2" gives user.dir/lib/abc/1.2.
		if(libType!=null){// add the jars of each LIB_VER directory
			libType = libType.toLowerCase();
			String libPath =  System.getProperty("user.dir")+File.separator+"lib"+File.separator+libType+File.separator;
			for(String dir:libDir){
				loader.addJarUrls(libPath + dir);
			}
		}
		
		return loader.getClass(className);
	}
	

	/**
	 * With the home property set, this is home/lib/plugin/dmplugin.jar. Otherwise the path has no
	 * plugin directory: user.dir/lib/dmplugin.jar.
	 */
	private static String getDmPluginPath(){
		String disServerHome = System.getProperty("com.lanmeren.dis.server.home");
		String pluginLoc = File.separator+"lib"+File.separator+"plugin"+File.separator+"dmplugin.jar";
		if(disServerHome!=null)
			return disServerHome+pluginLoc;
		else{
			pluginLoc = File.separator+"lib"+File.separator+"dmplugin.jar";
			return System.getProperty("user.dir")+pluginLoc;
		}
	}
	
	/**
	 * Both branches use lib/plugin/<name> and differ only in the base directory.
	 */
	private static String getExtDmPluginPath(String dmPlugin){
		String disServerHome = System.getProperty("com.lanmeren.dis.server.home");
		String pluginLoc = File.separator+"lib"+File.separator+"plugin"+File.separator+dmPlugin;
		if(disServerHome!=null)
			return disServerHome+pluginLoc;
		else{
			pluginLoc = File.separator+"lib"+File.separator+"plugin"+File.separator+dmPlugin;
			return System.getProperty("user.dir")+pluginLoc;
		}
	}

	/**
	 * The result ends with a separator, so callers append the driver directory name directly.
	 */
	private static String getDriverPath(){
		String disServerHome = System.getProperty("com.lanmeren.dis.server.home");
		if(disServerHome!=null)
			return disServerHome+File.separator+"data"+File.separator+"jdbc"+File.separator;
		
		else
			return System.getProperty("user.dir")+File.separator+"lib"+File.separator+"jdbc"+File.separator;
	}
}
