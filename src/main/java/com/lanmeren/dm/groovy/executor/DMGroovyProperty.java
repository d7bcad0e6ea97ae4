/*
 * Wraps an existing DMProperty and forwards every overridden call to it, so reads and writes land
 * on the wrapped object's state. The class also defines string constants shared with the Groovy
 * executors. These are request and resource property keys, the variable names under which writers
 * such as the JDBC writer bind values for a script, and the names of counts and timings a script
 * reports back. SCRIPT_READ_PREDEFINED_SCRIPT is Groovy source that turns predefined-script XML
 * into a name-to-body map.
 */
package com.lanmeren.dm.groovy.executor;

import com.lanmeren.dm.core.DMMapping;
import com.lanmeren.dm.core.DMMappingRule;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMParameterTable;
import com.lanmeren.dm.core.DMProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Hide method from super class, available method is only the needed method
 */
public class DMGroovyProperty extends DMProperty {

	/*------------------------
	 * request field
	 *------------------------
	 */
	public static final String GROOVY_SCRIPT="GROOVY_SCRIPT";
	public static final String IS_DMRECORD="IS_DMRECORD";
	public static final String RUN_MODE="RUN_MODE";

	/*------------------------
	 * resource field
	 *------------------------
	 */
	public static final String GROOVY_PREDEFINED_SCRIPTS="GROOVY_PREDEFINED_SCRIPTS";
	public static final String GROOVY_DEFAULT_PREDEFINED_SCRIPTS="GROOVY_DEFAULT_PREDEFINED_SCRIPTS";
	
	//***********************************
	// binding parameters
	//***********************************

	// using for reader/writer
	public static final String BINDING_PARA_COLUMN_META="columnMeta";
	public static final String BINDING_PARA_DATA_QUEUE="dataQueue";
	public static final String BINDING_PARA_LIMITED_RECORD="limitedRecord";
	public static final String BINDING_PARA_START_RECORD_LINE="startRecordLine";
	// using for file reader/writer
	public static final String BINDING_PARA_DELIMITER="delimiter";
	public static final String BINDING_PARA_ENCODING="encoding";
	public static final String BINDING_PARA_DATA_FILE_LIST="dataFileList";
	public static final String BINDING_PARA_OUTPUT_FILE_PATH="outputFilePath";
	public static final String BINDING_PARA_IS_OUTPUT_TITLE="isOutputTitle";
	// using for JDBC reader/writer
	public static final String BINDING_PARA_DATABASE_NAME="databaseName";
	/**
	 * The JDBC writer binds its TABLE_NAME property under this name, and null when that property
	 * is blank.
	 */
	public static final String BINDING_PARA_TABLE_NAME="tableName";
	public static final String BINDING_PARA_JDBC_URL="jdbcURL";
	/**
	 * This name and the four after it are bound to maps keyed by connection index: 0 for the
	 * unsuffixed JDBC properties and 1 to 15 for the ":TRCN" suffixed ones, with gaps left absent.
	 */
	public static final String BINDING_PARA_JDBC_DRIVER_CLASS="jdbcDriverClass";
	public static final String BINDING_PARA_JDBC_USER="jdbcUser";
	public static final String BINDING_PARA_JDBC_PASSWORD="jdbcPassword";
	public static final String BINDING_PARA_JDBC_TYPE="jdbcType";
	/**
	 * Holds CONNECTION_COUNT as configured, not the number of connections actually found, so a
	 * script should iterate the map keys instead.
	 */
	public static final String BINDING_PARA_JDBC_COUNT="jdbcCount";
	/**
	 * Bound to a map with one key per configured connection, "conn" for index 0 and "connN" for
	 * the others, each starting as null.
	 */
	public static final String BINDING_PARA_SIMPLE_DEFAULT_DB="simpleDefaultDB";
	/**
	 * The JDBC writer binds CHECKPOINT here. It defaults to 1000, is capped at 5000, and falls
	 * back to 1000 on unparsable text; zero or negative values pass through.
	 */
	public static final String BINDING_PARA_COMMIT_RECORD="commitRecord";
	public static final String BINDING_PARA_IS_DROP_TABLE="isDropTable";
	/**
	 * Scripts see the text "isCreateTable"; the JDBC writer binds its CREATE_TABLE flag under this
	 * constant.
	 */
	public static final String BINDING_PARA_IS_CRATE_TABLE="isCreateTable";
	public static final String BINDING_PARA_IS_DELETE_TABLE="isDeleteTable";
	public static final String BINDING_PARA_IS_QUOTE_NAME="isQuoteName";
	// using for reader
	public static final String BINDING_PARA_DMRECORD="dmrecord";
	//***********************************
	// binding return parameters
	//***********************************
	public static final String BINDING_RETURN_PARA_RECORD_COUNT="recordCount";
	public static final String BINDING_RETURN_PARA_RECORD_READ="recordRead";
	public static final String BINDING_RETURN_PARA_RECORD_INSERT="recordInsert";
	public static final String BINDING_RETURN_PARA_RECORD_UPDATE="recordUpdate";
	public static final String BINDING_RETURN_PARA_RECORD_DELETE="recordDelete";
	/**
	 * Returned under a different name from the record delete count above; scripts must use this
	 * exact text.
	 */
	public static final String BINDING_RETURN_PARA_RECORD_DELETE_TYPO="recovrdDelete";
	public static final String BINDING_RETURN_PARA_ERROR_COUNT="errorCount";
	public static final String BINDING_RETURN_PARA_RECORD_ERROR_COUNT1="recordError1";
	public static final String BINDING_RETURN_PARA_RECORD_ERROR_COUNT2="recordError2";
	public static final String BINDING_RETURN_PARA_RECORD_ERROR_COUNT3="recordError3";
	public static final String BINDING_RETURN_PARA_READ_ELAPSED_TIME="readElapsedTime"; // reader elapsed time
	public static final String BINDING_RETURN_PARA_WRITE_ELAPSED_TIME="writeElapsedTime"; // writer elapsed time

	public static final String GROOVY_PREDEFINED_SCRIPT_NAME="default_predefined_scripts.xml";
	/**
	 * Groovy source that parses the XML in the binding variable "text" into a map from each
	 * script's name attribute to its body.
	 */
	public static final String SCRIPT_READ_PREDEFINED_SCRIPT="" +
			"def scripts = new XmlParser().parse(text)\n"+
			"def map = [:]\n"+
			"scripts.script.each {map.put(it.'@name', it.text())}\n"+
			"return map\n";

	/**
	 * All calls are delegated to this wrapped instance; state inherited from DMProperty is not
	 * used by the overrides shown.
	 */
	private DMProperty property;
	/**
	 * Keeps the given reference itself, and nothing checks it for null. Passing null makes every
	 * delegated call throw NullPointerException.
	 */
	public DMGroovyProperty(DMProperty property) {
		this.property = property;
	}

	@Override
	public String getProperty(String key) {
		// Returns the wrapped value unchanged, including null. The JDBC writer treats null and
		// blank alike as unset.
		return property.getProperty(key);
	}

	@Override
	public String getParameter(String key) {
		return property.getParameter(key);
	}

	@Override
	public int getPropertyInt(String key) {
		// The JDBC writer reads CONNECTION_COUNT through this call, which bounds its scan of
		// suffixed connections.
		return property.getPropertyInt(key);
	}

	/**
	 * The second argument is passed through as the decryption key; the JDBC writer supplies the
	 * user id.
	 */
	@Override
	public String getPropertyDecrypt(String key, String descryKey) {
		return property.getPropertyDecrypt(key, descryKey);
	}

	@Override
	public Object setProperty(String key, String value) {
		// Writes through to the wrapped instance, so any other holder of the same DMProperty sees
		// the change.
		return property.setProperty(key, value);
	}

	@Override
	public Properties getParameter() {
		return property.getParameter();
	}

	@Override
	public Object setParameter(String key, String value) {
		return property.setParameter(key, value);
	}

	@Override
	public boolean addColumnMeta(DMMetaColumn c) {
		return property.addColumnMeta(c);
	}

	@Override
	public boolean addColumnMeta(int type, DMMetaColumn c) {
		return property.addColumnMeta(type, c);
	}

	@Override
	public void addColumnMeta(int type, int index, DMMetaColumn c) {
		property.addColumnMeta(type, index, c);
	}

	@Override
	public boolean addColumnMetaInput(int n, DMMetaColumn c) {
		return property.addColumnMetaInput(n, c);
	}

	@Override
	public void setColumnMetaInputName(int n, String name) {
		property.setColumnMetaInputName(n, name);
	}

	@Override
	public String getColumnMetaInputName(int n) {
		return property.getColumnMetaInputName(n);
	}

	@Override
	public boolean removeColumnMeta(int type, DMMetaColumn c) {
		return property.removeColumnMeta(type, c);
	}

	@Override
	public ArrayList<DMMetaColumn> getColumnMeta() {
		// Returns whatever list the wrapped instance gives; this wrapper neither copies nor guards
		// it.
		return property.getColumnMeta();
	}

	@Override
	public List<DMMetaColumn> getColumnMetaInput(int n) {
		return property.getColumnMetaInput(n);
	}

	@Override
	public ArrayList<DMMetaColumn> getColumnMetaOutput() {
		return property.getColumnMetaOutput();
	}

	@Override
	public void setColumnMeta(ArrayList<DMMetaColumn> meta) {
		property.setColumnMeta(meta);
	}

	@Override
	public DMMappingRule getMappingRule(int id) {
		return property.getMappingRule(id);
	}

	@Override
	public DMMappingRule getMappingRule(String id) {
		return property.getMappingRule(id);
	}

	@Override
	public void setMappingRule(String id, String name) {
		property.setMappingRule(id, name);
	}

	@Override
	public void addColumnMapping(int n, DMMapping m) {
		property.addColumnMapping(n, m);
	}

	@Override
	public void setColumnMeta(int type, ArrayList<DMMetaColumn> meta) {
		property.setColumnMeta(type, meta);
	}

	@Override
	public void setColumMetaInputAttr(int n, String id, String name) {
		property.setColumMetaInputAttr(n, id, name);
	}

	@Override
	public void setColumnXPath(Map<String, String> colXPaths) {
		property.setColumnXPath(colXPaths);
	}

	@Override
	public List<DMParameterTable> getParameterTableList() {
		return property.getParameterTableList();
	}

	@Override
	public String toString() {
		// Delegating means logs show the wrapped property's text rather than this wrapper's
		// default object text.
		return property.toString();
	}

}
