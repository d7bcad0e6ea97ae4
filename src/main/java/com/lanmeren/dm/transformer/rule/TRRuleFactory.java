/*
 * Resolves a transform rule name to a class and returns a new rule instance of it. createRule
 * tries three sources in turn: classes found by reflection (from plugin jars for "udm." and "an."
 * names), rules listed in extrule.xml that are already in extRuleMap, and finally loading a class
 * from an external jar named in extrule.xml. The chosen class passes license validation before
 * newInstance is called. State lives in one static instance: the ext root paths and extStatus are
 * fixed on the first external lookup, and resolved classes are cached for later calls.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMTransformerRuleException;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.util.PathClassLoader;
import com.lanmeren.license.DMLicenseCkeck;
import com.lanmeren.license.LicenseUtil;
import com.lanmeren.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class TRRuleFactory {
	private static TRRuleFactory instance = new TRRuleFactory();
	private static final String classNamePrefix="com.lanmeren.dm.transformer.rule.TR";	
	private static final String UDM_Prefix="udm.";
	private static final String AN_Prefix="an.";
	private static final String UDM_LIB_PATH="/lib/plugin/ir/";
	private static final String AN_LIB_PATH="/lib/plugin/an/";
	private static final String SYSTEM_MID_KEY="#SMID#";
    public static String extRuleJarRootPath;
    public static String extRuleCfgRootPath;
    private String extStatus;

	/**
	 * Cache of resolved rule classes keyed by the name as passed in, prefix included. It is filled
	 * by addRule and by successful reflection lookups, and loadExtRule checks it to skip entries.
	 */
	private Map<String,Class<?>> ruleMap=new HashMap<String,Class<?>>();
	/**
	 * External rule classes keyed by lower-cased rule name; loadExtRule fills it only in status
	 * "A".
	 */
	private Map<String, Class<?>> extRuleMap=new HashMap<String, Class<?>>();
	// for alias of transform rule
	private Map<String,String> aliasMap=new HashMap<String,String>();
	/**
	 * Plugin class loaders, created on the first "udm." or "an." lookup and reused afterwards.
	 */
	private PathClassLoader udmPL;
	private PathClassLoader anPL;

	private TRRuleFactory(){
	}
	
	public static void addRule(String ruleName,Class<?> ruleClass) {
		instance.ruleMap.put(ruleName,ruleClass);
	}
	
	/**
	 * The class needs a public no-argument constructor, and each call returns a new instance, so
	 * rules share no state. Instantiation failures are wrapped in DMTransformerException.
	 */
	public static ITransformRule createRule(String ruleName, Map<String, String> licenses) throws DMTransformerException {
		// check internal rules
		Class<?> ruleClass = instance.getRuleByName(ruleName);
		if(ruleClass == null) {
			//check rule in extrule.xml
			ruleClass = instance.getRuleByNameInExtRule(ruleName);
			if (ruleClass == null) {
				// check external rule
				Class<?> extClass = checkExtRule(ruleName);
				if(extClass == null) {
					throw new DMTransformerException("Unknown transform rule:"+ruleName);
				}
				ruleClass = extClass;
			}
		}
		
		// validate license
		validateLicense(ruleClass, licenses);
		try
		{
			ITransformRule rule=(ITransformRule)ruleClass.newInstance();
			return rule;
		}catch(InstantiationException e){
			throw new DMTransformerException(e);
		}catch(IllegalAccessException e){
			throw new DMTransformerException(e);
		}
	}
	
	private String ruleClassNameCreator(String ruleName, int toUpperIdx) {
	      // First change first letter to upper case
	      String ruleClsName = upperCaseCharAt(ruleName, 0);
	      // Second, change letter in given index to upper case
	      return upperCaseCharAt(ruleClsName, toUpperIdx);

	}
	
	/**
	 * Each attempt upper-cases the first letter plus one other position, not cumulatively, and
	 * adds classNamePrefix. For "sproc", index 0 tries TRSproc and index 1 tries TRSProc. A "udm."
	 * or "an." name loses its prefix and is loaded through the matching plugin loader instead of
	 * Class.forName. Once every index up to the name length fails, the alias, if there is one, is
	 * resolved recursively; otherwise the result is null.
	 */
	private Class<?> getRuleByName(String ruleName) {
		Class<?> ruleClass = ruleMap.get(ruleName);
		if(ruleClass != null)
			return ruleClass;

		int ruleLength = ruleName.length();
		int toUpperIdx = 0;
	      
		// try class names with one more letter upper-cased on each attempt
		while(true) {
			try {
				if(ruleName.startsWith(UDM_Prefix)) {
					String nameNoPrefix = ruleName.substring(UDM_Prefix.length());
					ruleLength = nameNoPrefix.length();
					this.udmPL = this.udmPL == null ? 
									new PathClassLoader(new File(".").getCanonicalPath()+UDM_LIB_PATH):
									this.udmPL;
					ruleClass = udmPL.getClass(classNamePrefix+ruleClassNameCreator(nameNoPrefix, toUpperIdx));
				} else if(ruleName.startsWith(AN_Prefix)) {
					String nameNoPrefix = ruleName.substring(AN_Prefix.length());
					ruleLength = nameNoPrefix.length();
					this.anPL = this.anPL == null ? 
							new PathClassLoader(new File(".").getCanonicalPath()+AN_LIB_PATH):
							this.anPL;
					ruleClass = anPL.getClass(classNamePrefix+ruleClassNameCreator(nameNoPrefix, toUpperIdx));
				} else {
					ruleClass =Class.forName(classNamePrefix+ruleClassNameCreator(ruleName, toUpperIdx));
				}	

				break;
			} catch (ClassNotFoundException | NoClassDefFoundError | IOException e) {
				// An IOException from getCanonicalPath is handled like a missing class, so the
				// loop moves to the next index.
				if(++toUpperIdx < ruleLength) continue;
				String alias=aliasMap.get(ruleName);
				if(alias==null) return null;
				return getRuleByName(alias);
			}		
		}
		
		ruleMap.put(ruleName, ruleClass);		
		return ruleClass;
	}

	/**
	 * search rule in extrule.xml
	 */
	private Class<?> getRuleByNameInExtRule(String ruleName) {
		
		Class<?> retClass = null;
		try {
			// Re-reads extrule.xml on every call. In status "S" the rule entries sit one level
			// deeper, under the root's grouping elements; otherwise they are direct children. A
			// match needs the name to agree ignoring case and active="1", and returns whatever
			// extRuleMap holds for ruleName, which may be null. The last matching entry wins, and
			// read or parse errors are printed and give null.
			Document doc = XmlUtil.FileToDocument(extRuleCfgRootPath+"extrule.xml");
			if (doc == null) return null;
			Element root=doc.getRootElement();
			List<Element> childs = null;
			if(instance.extStatus.equals("S")){
				childs = new ArrayList<Element>();
				List<Element> templist = root.getChildren();
				for(Element ele:templist){
					childs.addAll(ele.getChildren());
				}
			}
			else
				childs = root.getChildren();
			for(Element child:childs){
				String name = child.getAttributeValue("name").toLowerCase();
				String active = child.getAttributeValue("active");
				if(name.equals(ruleName.toLowerCase()) && active.equals("1"))
				{
					retClass =  instance.extRuleMap.get(ruleName);

				}
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retClass;
	}

	/**
	 * Upper-cases the single character at index; for ("sproc", 1) the result is "s" + "P" + "roc".
	 * The index must be below the string length.
	 */
	private String upperCaseCharAt(String src, int index) {

		return src.substring(0, index) + src.substring(index, index + 1).toUpperCase() + src.substring(index + 1);
	}
	
	/**
	 * The first call fixes the external roots. With no preset extRuleJarRootPath, the root is
	 * ./lib/extlib/ under the working directory and the status is "A". A preset path gets a
	 * separator appended and the status is "S". If the canonical path cannot be read, extStatus
	 * stays null and setup is tried again on the next call.
	 */
	private static Class<?> checkExtRule(String ruleName) throws DMTransformerException{
		if(instance.extStatus == null)
		{
			if(extRuleJarRootPath == null)
			{
				try {
					extRuleJarRootPath = new File(".").getCanonicalPath() + "/lib/extlib/";
					extRuleCfgRootPath = extRuleJarRootPath;
					instance.extStatus = "A";
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				extRuleJarRootPath += File.separator;
				extRuleCfgRootPath = extRuleJarRootPath;
				instance.extStatus = "S";
			}
		}
		return loadExtRule(ruleName);
	}
	
	/**
	 * Looks for an entry whose lower-cased name equals ruleName exactly, so ruleName must already
	 * be lower case to match. The text before the first dot chooses the jar subdirectory, so
	 * "geo.lookup" loads from root + "geo", and the classpath attribute names the class. Names
	 * already in ruleMap are skipped, active "0" returns null at once, and any loading error
	 * raises DMTransformerException.
	 */
	private static Class<?> loadExtRule(String ruleName) throws DMTransformerException{
		Class<?> retClass = null;
		try {
			Document doc = XmlUtil.FileToDocument(extRuleCfgRootPath +"extrule.xml");
			if(doc == null) return null;
			Element root=doc.getRootElement();
			List<Element> childs = null;
			if(instance.extStatus.equals("S")){
				childs = new ArrayList<Element>();
				List<Element> templist = root.getChildren();
				for(Element ele:templist){
					childs.addAll(ele.getChildren());
				}
			}
			else
				childs = root.getChildren();
			for(Element child:childs){
				String rule = child.getAttributeValue("name");
				String[] temp = rule.split("\\.");
				String packageName = temp[0];
				rule = rule.toLowerCase();
				if(instance.ruleMap.containsKey(rule)) continue;					
				else 
				{
					try{
						if(rule.equals(ruleName))
						{
							// if active is 0, the rule is not in use, don't load rule jar file.
							if(child.getAttributeValue("active").equals("0"))
								return null;
							PathClassLoader pcl = new PathClassLoader(extRuleJarRootPath + packageName);
							Class<?> ruleClass =pcl.getClass(child.getAttributeValue("classpath"));
							if(instance.extStatus.equals("A"))
								instance.extRuleMap.put(rule, ruleClass);
							retClass = ruleClass;
						}
					}catch(Exception e){
						throw new DMTransformerException("Unable to load external rule "+rule+"("+child.getAttributeValue("classpath")+"): "+e.getMessage());
					}
				}
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retClass;
	}
	
	/**
	 * Classes without the DMLicenseCkeck annotation skip the check. Otherwise LicenseUtil receives
	 * the code stored under the annotation id together with the machine id under SYSTEM_MID_KEY.
	 * Any reply other than "OK", or a DMException, becomes a DMTransformerRuleException.
	 */
	private static void validateLicense(Class<?> clazz, Map<String, String> licenses) throws DMTransformerRuleException {
		  
		DMLicenseCkeck licenseCheck = clazz.getAnnotation(DMLicenseCkeck.class);
		if(licenseCheck == null)
			return;
	
		String licenseCode = licenses.get(licenseCheck.id());
		if (licenseCode == null) {
			String message = "Transformer rule " + clazz.getName()
					+ " has no license registered.";
			throw new DMTransformerRuleException(message);
		}
		
		try
		{
			LicenseUtil lr = new LicenseUtil();
			String msg = lr.validateLicense(licenseCheck.id(),
					licenseCode,licenses.get(SYSTEM_MID_KEY));
			if (!"OK".equals(msg)) {
				String message = "Transformer rule license validation failed: "+msg;
				throw new DMTransformerRuleException(message);
			}
		} catch (DMException e) {
			throw new DMTransformerRuleException(e);
		}
	}

	public static void main(String[] argv) throws DMTransformerException{
	}
}
