/*
 * Configuration holder that a DMPlugin receives through setProperty. It keeps a string key/value
 * store (prop) and a separate parameter store (param), lists of parameter tables and SAP
 * import/export tables, and column metadata. Column metadata lives in one input list, one output
 * list and 16 numbered input slots, each slot with its own name and DMMappingRule, all allocated
 * by the constructor. getPropertyInt, getBooleanProperty and getPropertyDecrypt interpret raw
 * strings from prop. The collection getters return the live internal objects, so callers change
 * the shared state directly.
 */
package com.lanmeren.dm.core;

import com.lanmeren.dm.sap.SapFunctionParamTable;
import com.lanmeren.dm.sap.SapFunctionTable;
import com.lanmeren.license.util.Crypto;
import com.lanmeren.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DMProperty
{

    /**
     * Each constant below is a key string for prop; lookups match the string value, not the
     * constant's name.
     */
    public static final String UUID = "UUID";
    public static final String NUMBER_OF_BUILDER = "NUMBER_OF_BUILDER";
    public static final String NUMBER_OF_KDPAGE = "NUMBER_OF_KDPAGE";
    public static final String WORKING_PATH = "WORKING_PATH"; // product install
    // path
    public static final String JDBC_DRIVER_CLASS = "JDBC_DRIVER_CLASS"; // JDBC
    // Driver
    // Classs
    // Name
    public static final String JDBC_DRIVER = "JDBC_DRIVER"; // JDBC Driver Name
    public static final String JDBC_URL = "JDBC_URL"; // JDBC URL
    public static final String JDBC_USERID = "JDBC_USERID"; // JDBC UserID
    public static final String JDBC_PASSWORD = "JDBC_PASSWORD"; // JDBC Password
    public static final String JDBC_DBTYPE = "JDBC_DBTYPE"; // JDBC Database Type
    public static final String JDBC_READ_TIMEOUT = "JDBC_READ_TIMEOUT"; // JDBC
    // Driver
    // Date
    // Read
    // Time out
    public static final String JDBC_CONNECT_TIMEOUT = "JDBC_CONNECT_TIMEOUT"; // JDBC
    // Connection
    // Time
    // out
    public static final String LIB_TYPE = "LIB_TYPE";
    public static final String LIB_VER = "LIB_VER";
    public static final String SQL_STATEMENT = "SQL_STATEMENT"; // Input SQL
    // Statement
    public static final String SQL_INSERT_STATEMENT = "SQL_INSERT_STATEMENT"; // Input
    // SQL
    // Statement
    public static final String SQL_UPDATE_STATEMENT = "SQL_UPDATE_STATEMENT"; // Input
    // SQL
    // Statement
    public static final String SQL_DELETE_STATEMENT = "SQL_DELETE_STATEMENT"; // Input
    // SQL
    // Statement
    public static final String SQL_SELECT_STATEMENT = "SQL_SELECT_STATEMENT"; // Input
    // SQL
    // Statement
    public static final String SQL_WHERE_CLAUSE = "SQL_WHERE_CLAUSE"; // Input
    // SQL  Where
    // Statement
    public static final String SQL_FETCH_SIZE = "SQL_FETCH_SIZE"; // JDBC
    // Driver // Fetch
    // Size
    public static final String DEBUG = "DEBUG"; // Debug Flag
    public static final String DEBUG_OUTPUT_RECORD = "DEBUG_OUTPUT_RECORD"; // Debug
    // Record
    // Flag
    public static final String DATABASE = "DATABASE"; // When target is a
    // Teradata Database; Database
    // Name
    public static final String TABLE_NAME = "TABLE_NAME"; // Target Table Name
    public static final String TABLE_PRE_OPTION = "TABLE_PRE_OPTION"; // Table
    // Pre-
    // Operation
    public static final String TABLE_POST_OPTION = "TABLE_POST_OPTION"; // Table
    // Post-
    // Operation
    public static final String CREATE_TABLE = "CREATE_TABLE"; // Table
    // Pre-
    // Operation
    public static final String DROP_TABLE = "DROP_TABLE"; // Table
    // Pre-
    // Operation
    public static final String DELETE_TABLE = "DELETE_TABLE"; // Table
    // Pre-
    // Operation
    public static final String TRUNCATE_TABLE = "TRUNCATE_TABLE"; // Table
    // Post-
    // Operation
    public static final String MULTISET = "MULTISET"; // Table Pre-Operation
    // Multiset
    public static final String CHECKPOINT = "CHECKPOINT"; // Loader Check point
    // for Restart
    public static final String UNIQUEPRIMARYINDEX = "UNIQUEPRIMARYINDEX"; // Unique/Primary
    // Index
    public static final String VARTEXT = "VARTEXT"; // Using Vartext format
    public static final String SESSIONS = "SESSIONS"; // Database Server
    // Session Number
    public static final String DBC_NAME = "DBC_NAME"; // Database Server IP
    // Address / Server Name /
    // DNS Name
    public static final String LOGON_USERID = "LOGON_USERID"; // Database Logon
    // User ID
    public static final String LOGON_PASSWORD = "LOGON_PASSWORD"; // Database
    // Logon
    // User
    // Password
    public static final String USERID = "USERID"; // Database Logon User ID
    public static final String PASSWORD = "PASSWORD"; // Database Logon User
    // Password
    public static final String ERROR_TABLE_NAME = "ERROR_TABLE_NAME"; // Error
    // Table
    // Name
    public static final String ERROR1_TABLE_NAME = "ERROR1_TABLE_NAME"; // Error
    // Table
    // Name
    public static final String ERROR2_TABLE_NAME = "ERROR2_TABLE_NAME"; // Error
    // Table
    // Name2
    public static final String LOG_TABLE_NAME = "LOG_TABLE_NAME"; // Log
    // Table
    // Name
    public static final String PROGRAM = "PROGRAM"; // Python Scritp Name
    public static final String LOADER_PROGRAM = "LOADER_PROGRAM"; // Main
    // Loader
    // path name
    public static final String PIPE_WRITER = "PIPE_WRITER"; // External Writer
    // path name
    public static final String ENCODING = "ENCODING"; // Input Character
    // Encoding
    public static final String QUOTE_NAME = "QUOTE_NAME"; // Quote Name
    public static final String CLIENT_ENCODING = "CLIENT_ENCODING"; // Client
    // Character
    // Encoding
    public static final String DB_ENCODING = "DB_ENCODING"; // Database
    // Character
    // Encoding
    public static final String DELIMITER = "DELIMITER"; // Input Column
    // Delimiter
    public static final String RECORD_DELIMITER = "RECORD_DELIMITER"; // Input
    // Record
    // Delimiter
    public static final String TERMINATOR = "TERMINATOR"; // Input Column
    // Terminator
    public static final String COLLATION = "COLLATION"; // Input Column
    // Colllation
    public static final String BATCH_SIZE = "BATCH_SIZE"; // Batch Size
    public static final String FIRST_ROW = "FIRST_ROW"; // First Row Number
    // (Skipped Header Lines)
    public static final String LAST_ROW = "LAST_ROW"; // Last Row Number
    // (Skipping the lines after)
    public static final String ERROR_OUTPUT_DIR = "ERROR_OUTPUT_DIR"; // Error
    // Output
    // Directory
    // Path
    public static final String MAX_ERRORS = "MAX_ERRORS"; // Max Dropped Error
    // Count
    public static final String BATCH_ROWS = "BATCH_ROWS"; // Batch Rows Count
    public static final String CACH_SIZE = "CACH_SIZE"; // Loader Cache Size Mb
    public static final String TRIM_DATA = "TRIM_DATA"; // Input Data Trim
    // Whitespace
    public static final String DIRECT_MODE = "DIRECT_MODE"; // Direct mode (to
    // Teradata Export)
    public static final String PARALLEL_MODE = "PARALLEL_MODE";
    public static final String OUTPUT_RAWTEXT = "OUTPUT_RAWTEXT";

    public static final String OUTPUT_CHANGE_DATA = "OUTPUT_CHANGE_DATA"; // Output 
    // change
    // data
    // only
    
    public static final String COMPARE_BLOB_DATA = "COMPARE_BLOB_DATA";

    
    /**
     * Values for the DATASOURCE_TYPE_KEY entry; unlike most keys here, this key and its values are
     * lower case.
     */
    public static final String DATASOURCE_TYPE_FILE = "file"; 
    
    public static final String DATASOURCE_TYPE_DB = "db"; 
    
    public static final String DATASOURCE_TYPE_MQ = "mq"; 
    
    public static final String DATASOURCE_TYPE_KEY = "datasource_type"; 

    public static final String REFRESH_LOAD = "REFRESH_LOAD";

    
    /**
     * getBooleanProperty compares raw values against this string, ignoring case.
     */
    public static final String TRUE = "true";

    public static final String FALSE = "false";

    public static final int DEFAULT_NUMBER_OF_BUILDER = 4;
    public static final int DEFAULT_NUMBER_OF_KDPAGE = 64;

    // Netezza NZ Properties
    public static final String SERVER = "SERVER";
    public static final String PORT = "PORT";
    public static final String MODE = "MODE";
    public static final String FILE = "FILE";
    public static final String KEEPNULLS = "KEEPNULLS";
    // SQL Server Properties
    public static final String KEEP_NULL = "KEEP_NULL"; // Keep Null Value
    public static final String TEMP_DIR = "TEMP_DIR"; // Temp Directory Path
    // Netezza , Greenplum , Hive , SQL Server Properties
    public static final String VERSION = "VERSION"; // Netezza
    // GreenPlum Data Malformed Option
    public static final String BAD_FILE = "BAD_FILE";
    public static final String DISCARD_FILE = "DISCARD_FILE";
    public static final String WRITE_MODE = "WRITE_MODE";
    public static final String SKIP_ROWS = "SKIP_ROWS"; // first line number
    // (skip rows)
    public static final String LOAD_ROWS = "LOAD_ROWS"; // number of records
    // (load rows)
    public static final String BIND_SIZE = "BIND_SIZE";
    // Teradata FastExport
    public static final String START_RECORD_LINE = "START_RECORD_LINE";
    public static final String SOURCE_FILE = "SOURCE_FILE";
    public static final String DATE_FORMAT = "DATE_FORMAT";
    // SyBase IQ Iqadapter
    public static final String IQ_MESSAGE_DIR = "MESSAGE_DIR";
    public static final String IQ_ROWLOG_DIR = "ROWLOG_DIR";
    public static final String IQADAPTER_SERVER = "IQADAPTER_SERVER";
    public static final String IQADAPTER_PORT = "IQADAPTER_PORT";
    public static final String IQADAPTER_DATAMODE = "IQADAPTER_DATAMODE";
    // GP
    public static final String WITH_OPTION = "WITH_OPTION"; // WITH Option
    public static final String GREENPLUM = "GREENPLUM"; // "GP" is Reserved
    // // word in SQL
    public static final String ESCAPE_OFF = "ESCAPE_OFF"; // Flag bit for "Esacpe off" option
    public static final String ESCAPE_CHAR = "ESCAPE_CHAR"; // Flag bit for "Esacpe" option
    public static final String CHARACTERSET = "CHARACTERSET"; // Flag bit for "characterSet"
    public static final String ORACLE_9I = "ORACLE_9i"; // Flag bit for "fix Oracle SQL syntax issue"
    public static final String IGNORE_NODATA = "IGNORE_NODATA";
    // CDC
    public static final String CDC_PATH = "CDC_PATH";

    public static final String PRE_RULE = "PRE_RULE";
    public static final String FILTER_RULE = "FILTER_RULE";

    // DDL SQL Generator
    public static final String TABLESPACE = "TABLESPACE";

    // Distribute By Node
    public static final String DISTRIBUTEBY = "DISTRIBUTE_BY";
    
    /**
     * Eight router rule keys numbered 0 to 7; the key strings have no underscore between ROUTER
     * and RULE.
     */
    public static final String ROUTER_RULE_0 = "ROUTERRULE_0";
    public static final String ROUTER_RULE_1 = "ROUTERRULE_1";
    public static final String ROUTER_RULE_2 = "ROUTERRULE_2";
    public static final String ROUTER_RULE_3 = "ROUTERRULE_3";
    public static final String ROUTER_RULE_4 = "ROUTERRULE_4";
    public static final String ROUTER_RULE_5 = "ROUTERRULE_5";
    public static final String ROUTER_RULE_6 = "ROUTERRULE_6";
    public static final String ROUTER_RULE_7 = "ROUTERRULE_7";
    
    public static final String OUTPUT_RECORD = "OUTPUT_RECORD";
    
    public static final String READ_SPEED = "READ_SPEED";
    
    public static final String PRINTOUT = "PRINTOUT";
    public static final String INDEX_FOR_UPDATE = "INDEX_FOR_UPDATE";
    public static final String BUFFERED_OUTPUT = "BUFFERED_OUTPUT";
    public static final String CSVFORMAT = "CSVFORMAT";
    
    public static final String ORA_SERVER = "ORA_SERVER";
        
    public static final String FAIL_IF_NODATA = "FAIL_IF_NODATA";
    
    public static final String JOINER_REF_NAME = "JOINER_REF_NAME";
    
    /**
     * Stored under "SPROC_NAME" and "SPROC_REF_NAME" rather than the constant names.
     */
    public static final String SP_NAME = "SPROC_NAME";
    public static final String SP_REF_NAME = "SPROC_REF_NAME";
    
    public static final String OUTPUT_TITLE = "OUTPUT_TITLE";

    public static final String SPLIT_FILE  = "SPLIT_FILE";
    public static final String SPLIT_FILE_SIZE  = "SPLIT_FILE_SIZE";
    
    public static final String DISTINCT_RECORD  = "DISTINCT_RECORD";
    public static final String LIMITED_RECORD = "LIMITED_RECORD";
    public static final String STEP_SIZE = "STEP_SIZE";
    
    public static final String PARENT_KEY_COLUMN = "PARENT_KEY_COLUMN";
    public static final String CHILD_KEY_COLUMN = "CHILD_KEY_COLUMN";
    public static final String MAX_DEPTH_LEVEL  = "MAX_DEPTH_LEVEL";
    public static final String FILL_LAST_KEY  = "FILL_LAST_KEY";
    public static final String COMBINE_ALL  = "COMBINE_ALL";
    public static final String INCLUDE_TOP_LEVEL = "INCLUDE_TOP_LEVEL";
    
    public static final String QUERY_MODE = "QUERY_MODE";
    public static final String STOP_ON_ERROR = "STOP_ON_ERROR";
    public static final String IGNORE_ERROR_MESSAGE = "IGNORE_ERROR_MESSAGE";
    
    public static final String ISOLATION_LEVEL = "ISOLATION_LEVEL";
    public static final String INSTANCE_COUNT = "INSTANCE_COUNT";

    public static final String ERROR_LIMIT  = "ERROR_LIMIT";
    
    public static final String BACKUP_DAY  = "BACKUP_DAY";
    public static final String IDENTITY_INSERT  = "IDENTITY_INSERT";
    
    /**
     * Read by DMPlugin.setProperty to set the plugin's display name when non-blank.
     */
    public static final String DISPLAY_NAME ="DISPLAY_NAME";

    public static final String ZIP_PASSWORD_PROTECTED = "ZIP_PASSWORD_PROTECTED";
    public static final String ZIP_PASSWORD = "ZIP_PASSWORD";

    /**
     * Sizes the numbered input slot arrays and bounds the ids getMappingRule accepts, so valid
     * slot numbers run from 0 to 15.
     */
    public static final int MAXIMUM_INPUT_QUEUE_NUMBER = 16;
    public static final int MAXIMUM_OUTPUT_QUEUE_NUMBER = 16;
    
    
    /**
     * Entries read by getProperty and the typed readers. They are kept apart from param, so the
     * same key can hold different values in each store.
     */
    private Properties prop = null;
    private Properties param = null;
    private List<DMParameterTable> paramTableList = null; 
    private List<SapFunctionParamTable> sapImport = null;
    private List<SapFunctionParamTable> sapExport = null;
    private List<SapFunctionTable> sapTableImport = null;
    private List<SapFunctionTable> sapTableExport = null;
    /**
     * Single input and output column lists for the type-selected methods, where type 0 means input
     * and any other value means output.
     */
    private ArrayList<DMMetaColumn> col_meta_input = null;
    private ArrayList<DMMetaColumn> col_meta_output = null;
    /**
     * Numbered input slots: entry n of col_meta_inputs, col_meta_inputs_name and col_mapping_rules
     * belong to the same slot.
     */
    private List<DMMetaColumn>[] col_meta_inputs = null;
    private String[] col_meta_inputs_name = null;
    private DMMappingRule[] col_mapping_rules = null;
    
    public DMProperty ()
    {
        prop = new Properties ();
        param = new Properties ();
        paramTableList = new ArrayList<DMParameterTable> ();
        sapImport = new ArrayList<SapFunctionParamTable> ();
        sapExport = new ArrayList<SapFunctionParamTable> ();
        sapTableImport = new ArrayList<SapFunctionTable> ();
        sapTableExport = new ArrayList<SapFunctionTable> ();
        col_meta_input = new ArrayList<DMMetaColumn> ();
        col_meta_output = new ArrayList<DMMetaColumn> ();

        // Java does not allow generic array creation, so a raw ArrayList array is made and filled
        // below. Each slot starts with an empty list, an empty name and a fresh mapping rule, so
        // the slot getters never return null for indexes 0 to 15.
        col_meta_inputs = new ArrayList[MAXIMUM_INPUT_QUEUE_NUMBER];
        col_meta_inputs_name = new String[MAXIMUM_INPUT_QUEUE_NUMBER];
        col_mapping_rules = new DMMappingRule[MAXIMUM_INPUT_QUEUE_NUMBER];
        for (int i = 0; i < MAXIMUM_INPUT_QUEUE_NUMBER; i++) {
            col_meta_inputs[i] = new ArrayList<DMMetaColumn> ();
            col_meta_inputs_name[i] = "";
            col_mapping_rules[i] = new DMMappingRule ();
        }
    }

    public String getProperty (String key)
    {
        return prop.getProperty (key);
    }

    /**
     * When StringUtil.isBlank reports the raw value blank, defaultVal is returned. Otherwise only
     * a case-insensitive "true" gives true, so "yes" or "1" give false.
     */
    public boolean getBooleanProperty (String key, boolean defaultVal)
    {
        String stemp = prop.getProperty (key);
        return StringUtil.isBlank (stemp) ? defaultVal : 
            stemp.equalsIgnoreCase(TRUE);
                
    }

    /**
     * Reads only from param; getProperty and getParameter never fall back on each other.
     */
    public String getParameter (String key)
    {
        return param.getProperty (key);
    }
    
    // Parses hexadecimal (0x prefix), octal (leading 0) or decimal values
    public int getPropertyInt (String key)
    {
        // The key must be present, since value is dereferenced at once. "0x1F" gives 31, "017"
        // gives 15 as octal, "0" gives 0 and "42" gives 42. "08" or a bare "0x" throws
        // NumberFormatException, because the remaining digits are not valid in the chosen base.
        String value = prop.getProperty (key);
        int n = 0;
        if (value.startsWith ("0x") || value.startsWith ("0X"))
            n = Integer.parseInt (value.substring (2), 16);
        else {
            // "0" is handled apart because stripping its leading zero would leave an empty string
            // for the octal parse.
            if (value.equals ("0"))
                n = 0;
            else if (value.startsWith ("0"))
                n = Integer.parseInt (value.substring (1), 8);
            else
                n = Integer.parseInt (value);
        }
        return n;
    }

    /**
     * An absent key returns null. Only values of 16 or more characters, all hex digits in either
     * case, are passed to Crypto.decrypt, and its result is returned.
     */
    public String getPropertyDecrypt (String key, String descryKey)
    {
        descryKey = "<DECRYPT_KEY>";
        String value = prop.getProperty (key);
        if (descryKey == null || value == null)
            return value;
        
        // Encrypted values are hex strings of at least 16 characters
        if (value.length () >= 16 && isAllHex (value)) {
            String decryValue = Crypto.decrypt (value, descryKey);
            return decryValue;
        }
        
        // A value failing either test, such as a plain password shorter than 16 characters or one
        // containing a non-hex letter, is returned as stored.
        return value;
    }

    /**
     * Uppercases first, so lowercase digits a to f pass as well.
     */
    private boolean isAllHex (String s)
    {
        if (s == null)
            return false;
        
        String text = s.toUpperCase();
        
        for (int i = 0 ; i < text.length () ; i++) {
            char ch = text.charAt (i);
            if (!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F')))
                return false;
        }
        return true;
    }

    /**
     * Returns the previous value for the key, or null if there was none, as Properties.setProperty
     * does.
     */
    public Object setProperty (String key, String value)
    {
        return prop.setProperty (key, value);
    }
    
    /**
     * Returns the live param store, so changes made through it are seen by getParameter(key).
     */
    public Properties getParameter ()
    {
        return param;
    }
    
    public Object setParameter (String key, String value)
    {
        return param.setProperty (key, value);
    }

    public boolean addColumnMeta (DMMetaColumn c)
    {
        return col_meta_input.add (c);
    }

    public boolean addColumnMeta (int type, DMMetaColumn c)
    {
        if (type == 0)
            return col_meta_input.add (c);
        else
            return col_meta_output.add (c);
    }

    /**
     * index must lie between 0 and the list size inclusive, and later columns shift up by one, as
     * with List.add(int, Object).
     */
    public void addColumnMeta (int type, int index, DMMetaColumn c)
    {
        if (type == 0)
            col_meta_input.add (index, c);
        else
            col_meta_output.add (index, c);
    }
    /**
     * n must be 0 to 15, or ArrayIndexOutOfBoundsException is thrown. These slots are separate
     * from col_meta_input, so adding here does not change getColumnMeta.
     */
    public boolean addColumnMetaInput (int n, DMMetaColumn c)
    {
        return col_meta_inputs[n].add (c);
    }

    public void setColumnMetaInputName (int n, String name)
    {
        col_meta_inputs_name[n] = name;
    }

    public String getColumnMetaInputName (int n)
    {
        return col_meta_inputs_name[n];
    }

    /**
     * Removes the first column equal to c under DMMetaColumn.equals, and returns false when none
     * matched.
     */
    public boolean removeColumnMeta (int type, DMMetaColumn c)
    {
        if (type == 0)
            return col_meta_input.remove (c);
        else
            return col_meta_output.remove (c);
    }
    
    public ArrayList<DMMetaColumn> getColumnMeta ()
    {
        return col_meta_input;
    }
    
    public List<DMMetaColumn> getColumnMetaInput (int n)
    {
        return col_meta_inputs[n];
    }

    public ArrayList<DMMetaColumn> getColumnMetaOutput ()
    {
        return col_meta_output;
    }

    /**
     * Appends rather than replaces, so calling it twice with the same list duplicates every
     * column.
     */
    public void setColumnMeta (ArrayList<DMMetaColumn> meta)
    {
        col_meta_input.addAll (meta);
    }

    /**
     * Ids of 16 or more give null, but a negative id throws ArrayIndexOutOfBoundsException.
     */
    public DMMappingRule getMappingRule (int id)
    {
        if (id >= MAXIMUM_INPUT_QUEUE_NUMBER)
            return null;
        return col_mapping_rules[id];
    }

    /**
     * A non-numeric id such as "A" gives null, the same as ids of 16 or more; "3" gives slot 3's
     * rule.
     */
    public DMMappingRule getMappingRule (String id)
    {
        try {
            int n = Integer.parseInt (id);
            if (n >= MAXIMUM_INPUT_QUEUE_NUMBER)
                return null;
            return col_mapping_rules[n];
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * Only NumberFormatException is caught. A non-numeric id is ignored without notice, while a
     * numeric id outside 0 to 15 throws ArrayIndexOutOfBoundsException. The rule keeps the id
     * string exactly as given.
     */
    public void setMappingRule (String id, String name)
    {
        try {
            int n = Integer.parseInt (id);
            col_mapping_rules[n].setId (id);
            col_mapping_rules[n].setName (name);
        }
        catch (NumberFormatException e) {
            ;
        }
    }
    
    /**
     * Appends to slot n's mapping rule, without a range check on n.
     */
    public void addColumnMapping (int n, DMMapping m)
    {
        col_mapping_rules[n].addMapping (m);
    }
    
    /**
     * Appends to the chosen list, with type 0 meaning input and anything else output, so repeated
     * calls accumulate columns.
     */
    public void setColumnMeta (int type, ArrayList<DMMetaColumn> meta)
    {
        if (type == 0)
            col_meta_input.addAll (meta);
        else
            col_meta_output.addAll (meta);
    }
    
    public void setColumMetaInputAttr (int n, String id, String name)
    {
    }

    /**
     * colXPaths must be non-null, and only the single input list is updated. A column absent from
     * the map, or mapped to "", gets its own name as path: column "ORDER_ID" with no entry gets
     * path "ORDER_ID".
     */
    public void setColumnXPath(Map<String,String> colXPaths)
    {
        for(DMMetaColumn col : col_meta_input)
        {
            String colXPath = colXPaths.get(col.columnName);
            if (colXPath==null || "".equals(colXPath))
                colXPath=col.columnName;
            col.setXmlSelectPath(colXPath);
        }
    }


    /**
     * This class has no add methods for these lists, so callers fill them through the lists
     * returned here.
     */
    public List<DMParameterTable> getParameterTableList ()
    {
        return paramTableList;
    }

    public List<SapFunctionParamTable> getSapImport ()
    {
        return sapImport;
    }

    public List<SapFunctionParamTable> getSapExport ()
    {
        return sapExport;
    }

    public List<SapFunctionTable> getSapTableImport ()
    {
        return sapTableImport;
    }

    public List<SapFunctionTable> getSapTableExport ()
    {
        return sapTableExport;
    }
    
    /**
     * Lists only the single input columns, one newline-terminated line each such as "Column[0]
     * ..."; with no input columns the result is "". Output and slot columns are not included.
     */
    @Override
    public String toString ()
    {
        StringBuffer str = new StringBuffer ();
        for (int i = 0 ; i < col_meta_input.size () ; i++)
            str.append ("Column[" + i + "] " + col_meta_input.get (i).toString ()).append ("\n");
        return str.toString ();
    }
}
