/*
 * Holds the shared string and integer constants of the dm packages: XML element and attribute
 * names for the configuration, column type keywords, a rule file name, a UDP time value and
 * numbered exit codes. It has no methods and no state. Code elsewhere compares configuration text
 * against these strings and reports failures through these codes, so changing a value changes what
 * configuration files must contain or which code a failure reports. Exit codes run from 0 to 21,
 * and no value is used twice.
 */
package com.lanmeren.dm.core;

/**
 * Every field in an interface is implicitly public, static and final, so the repeated modifiers
 * change nothing. A class that implements this interface can use the names without qualifying
 * them.
 */
public interface DMConstant {
    /**
     * Each constant here is a compile-time constant, so classes that use it get the value copied
     * in when they are compiled and must be recompiled after it changes.
     */
    public static final String DM_APPLICATION = "dmwrapper";

    //==========================================================================
    //   Inter Solution Constants
    //==========================================================================
    // System Level Constants
    public static final int UDP_TIME = 5000;

    // For Configuration Attribute Processing.
    public static final boolean CONFIG_ATTRIBUTE_NECESSARY = true;
    /**
     * CONFIG_ATTRIBUTE_NECESSARY is true and this is false. They give call sites a named flag for
     * whether an attribute is required instead of a bare boolean literal, so the two must keep
     * opposite values.
     */
    public static final boolean CONFIG_ATTRIBUTE_UNNECESSARY = false;

    // Element Names
    public static final String CONFIG_ELEMENT_NAME_DM = "dm";
    /**
     * Element names are matched against the configuration XML, where names are case-sensitive, so
     * each value must keep its exact lower-case spelling.
     */
    public static final String CONFIG_ELEMENT_NAME_WRAPPER = "wrapper";
    public static final String CONFIG_ELEMENT_NAME_STATISTICS = "statistics";
    public static final String CONFIG_ELEMENT_NAME_PLUGIN = "plugin";
    public static final String CONFIG_ELEMENT_NAME_LICENSES = "licenses";
    public static final String CONFIG_ELEMENT_NAME_LICENSE = "license";
    /**
     * There are four distinct queue names: "dataqueue", "inputqueue", "outputqueue" and the plain
     * "queue". Each is its own element name, and none can stand in for another.
     */
    public static final String CONFIG_ELEMENT_NAME_DATAQUEUE = "dataqueue";
    public static final String CONFIG_ELEMENT_NAME_INPUTQUEUE = "inputqueue";
    public static final String CONFIG_ELEMENT_NAME_OUTPUTQUEUE = "outputqueue";
    public static final String CONFIG_ELEMENT_NAME_QUEUE = "queue";
    public static final String CONFIG_ELEMENT_NAME_READER = "reader";
    public static final String CONFIG_ELEMENT_NAME_WRITER = "writer";
    public static final String CONFIG_ELEMENT_NAME_TRANSFORMER = "transformer";
    public static final String CONFIG_ELEMENT_NAME_CDC = "cdc";
    public static final String CONFIG_ELEMENT_NAME_DATAQUALITY = "dataquality";
    public static final String CONFIG_ELEMENT_NAME_DQRULE = "dqrule";
    /**
     * Unlike the rest of the list, these names contain hyphens ("column-meta",
     * "column-meta-input", "column-meta-output", "mapping-rule") and must be written that way in
     * the configuration.
     */
    public static final String CONFIG_ELEMENT_NAME_COLUMN_META = "column-meta";
    public static final String CONFIG_ELEMENT_NAME_COLUMN_META_INPUT = "column-meta-input";
    public static final String CONFIG_ELEMENT_NAME_COLUMN_META_OUTPUT = "column-meta-output";
    public static final String CONFIG_ELEMENT_NAME_MAPPING_RULE = "mapping-rule";
    public static final String CONFIG_ELEMENT_NAME_MAPPING = "mapping";
    public static final String CONFIG_ELEMENT_NAME_COLUMN = "column";
    public static final String CONFIG_ELEMENT_NAME_PROP = "prop";
    public static final String CONFIG_ELEMENT_NAME_PARAM = "param";
    public static final String CONFIG_ELEMENT_NAME_PARAMTABLE = "paramtable";
    public static final String CONFIG_ELEMENT_NAME_HEADER = "header";
    public static final String CONFIG_ELEMENT_NAME_ROW = "row";
    public static final String CONFIG_ELEMENT_NAME_COL = "col";
    public static final String CONFIG_ELEMENT_NAME_FILE = "file";
    public static final String CONFIG_ELEMENT_NAME_LOOKUPREF = "lookupref";
    public static final String CONFIG_ELEMENT_NAME_LOOKUP = "lookup";
    public static final String CONFIG_ELEMENT_NAME_SAPIMPORT = "sapimport";
    public static final String CONFIG_ELEMENT_NAME_SAPEXPORT = "sapexport";
    public static final String CONFIG_ELEMENT_NAME_SAPTABLEIMPORT = "saptableimport";
    public static final String CONFIG_ELEMENT_NAME_SAPTABLEEXPORT = "saptableexport";

    // Attribute Names
    public static final String CONFIG_ATTRIBUTE_UDP_TIME = "udptime";
    /**
     * Attribute names are also case-sensitive in XML and are looked up by these exact strings. For
     * example, "port" and "tcpport" are separate attributes.
     */
    public static final String CONFIG_ATTRIBUTE_SERVER = "server";
    public static final String CONFIG_ATTRIBUTE_PORT = "port";
    public static final String CONFIG_ATTRIBUTE_TCP_PORT = "tcpport";
    public static final String CONFIG_ATTRIBUTE_TASKUID = "taskuid";
    public static final String CONFIG_ATTRIBUTE_JOBUID = "jobuid";
    public static final String CONFIG_ATTRIBUTE_STEPUID = "stepuid";
    /**
     * From here on the constants carry a CONFIG_ATTRIBUTE_NAME_ prefix, while the ones above omit
     * NAME_. The prefix does not affect the value, which is only the string shown.
     */
    public static final String CONFIG_ATTRIBUTE_NAME_ID = "id";
    public static final String CONFIG_ATTRIBUTE_NAME_TYPE = "type";
    public static final String CONFIG_ATTRIBUTE_NAME_CLASS = "class";
    public static final String CONFIG_ATTRIBUTE_NAME_JAR = "jar";
    public static final String CONFIG_ATTRIBUTE_NAME_NAME = "name";
    public static final String CONFIG_ATTRIBUTE_NAME_VALUE = "value";
    public static final String CONFIG_ATTRIBUTE_NAME_SEQ = "seq";
    public static final String CONFIG_ATTRIBUTE_NAME_PATH = "path";
    public static final String CONFIG_ATTRIBUTE_NAME_MIN = "min";
    public static final String CONFIG_ATTRIBUTE_NAME_MAX = "max";
    public static final String CONFIG_ATTRIBUTE_NAME_SCALE = "scale";
    public static final String CONFIG_ATTRIBUTE_NAME_KEY = "key";
    public static final String CONFIG_ATTRIBUTE_NAME_DELIMITER = "delimiter";
    public static final String CONFIG_ATTRIBUTE_NAME_SIZE = "size";
    public static final String CONFIG_ATTRIBUTE_NAME_COUNT = "count";
    public static final String CONFIG_ATTRIBUTE_NAME_CONTROLFILE = "controlfile";
    public static final String CONFIG_ATTRIBUTE_NAME_DBTYPE = "dbtype";
    public static final String CONFIG_ATTRIBUTE_NAME_IN = "in";
    public static final String CONFIG_ATTRIBUTE_NAME_OUT = "out";
    public static final String CONFIG_ATTRIBUTE_NAME_RETURN = "return";
    public static final String CONFIG_ATTRIBUTE_NAME_COLINDEX = "colindex";
    public static final String CONFIG_ATTRIBUTE_NAME_REQUIRE = "require";
    public static final String CONFIG_ATTRIBUTE_NAME_FORMAT = "format";
    public static final String CONFIG_ATTRIBUTE_NAME_INFORMAT = "informat";
    public static final String CONFIG_ATTRIBUTE_NAME_OUTFORMAT = "outformat";
    public static final String CONFIG_ATTRIBUTE_NAME_NULLIF = "nullif";
    public static final String CONFIG_ATTRIBUTE_NAME_TRIM = "trim";
    public static final String CONFIG_ATTRIBUTE_NAME_FILTERNEWLINE = "filternewline";
    public static final String CONFIG_ATTRIBUTE_NAME_RULE = "rule";
    public static final String CONFIG_ATTRIBUTE_NAME_REFNAME = "refname";
    public static final String CONFIG_ATTRIBUTE_NAME_REFUID = "refuid";
    /**
     * The constant is called DESCRIPTION, but its value is "desc", so the configuration must use
     * "desc".
     */
    public static final String CONFIG_ATTRIBUTE_NAME_DESCRIPTION = "desc";
    public static final String CONFIG_ATTRIBUTE_NAME_GROUPBY = "groupby";
    public static final String CONFIG_ATTRIBUTE_NAME_NORMALIZE = "normalize";
    public static final String CONFIG_ATTRIBUTE_NAME_SEQUENCE = "sequence";
    public static final String CONFIG_ATTRIBUTE_NAME_SOURCE = "source";
    public static final String CONFIG_ATTRIBUTE_NAME_INPUT = "input";
    public static final String CONFIG_ATTRIBUTE_NAME_MAPPING = "mapping";
    public static final String CONFIG_ATTRIBUTE_NAME_USEDATASTORE = "usedatastore";
    public static final String CONFIG_ATTRIBUTE_NAME_DATASTORENAME = "datastorename";
    public static final String CONFIG_ATTRIBUTE_NAME_LEFTENDNAME = "leftendname";
    public static final String CONFIG_ATTRIBUTE_NAME_RIGHTENDNAME = "rightendname";
    public static final String CONFIG_ATTRIBUTE_NAME_NULLABLE = "nullable";

    // Value Names
    public static final String CONFIG_COLUMN_TYPE_TEXT = "text";
    /**
     * These keywords are the same strings as the entries of DMMetaColumn.TypeName, but in a
     * different order: there "blob" is index 8 and "other" index 10, while here "other" comes
     * before "blob". A type code must therefore be found by matching the string, not by position
     * in this list. TypeName also has "unknown", which has no keyword here.
     */
    public static final String CONFIG_COLUMN_TYPE_NUMBER = "number";
    public static final String CONFIG_COLUMN_TYPE_DATE = "date";
    public static final String CONFIG_COLUMN_TYPE_DATETIME = "datetime";
    public static final String CONFIG_COLUMN_TYPE_SYSTEM = "system";
    public static final String CONFIG_COLUMN_TYPE_DECIMAL = "decimal";
    public static final String CONFIG_COLUMN_TYPE_TIME = "time";
    public static final String CONFIG_COLUMN_TYPE_TIMESTAMP = "timestamp";
    public static final String CONFIG_COLUMN_TYPE_OTHER = "other";
    public static final String CONFIG_COLUMN_TYPE_BLOB = "blob";
    public static final String CONFIG_COLUMN_TYPE_CLOB = "clob";
    public static final String CONFIG_COLUMN_TYPE_FLOAT = "float";
    public static final String CONFIG_COLUMN_TYPE_DOUBLE = "double";

    // Rule Configuration File Name
    public static final String EXT_RULE_CFG_NAME = "extrule.xml";

    //==========================================================================
    //   Error Codes
    //==========================================================================
    // No Error
    public static final int EXIT_CODE_NOERROR = 0;

    // Command Line Error Handling
    public final static int EXIT_CODE_ARGUMENT_ERROR = 1; // Command Line Parsing Failed

    // Data Model Configuration Parsing Error
    public final static int EXIT_CODE_CONFIG_LOADING_WRAPPER_ERROR = 2;
    /**
     * Configuration loading codes run from 2 (wrapper) to 7 (writer), one per component, with
     * reader at 4.
     */
    public final static int EXIT_CODE_CONFIG_LOADING_QUEUE_ERROR = 3;
    public final static int EXIT_CODE_CONFIG_LOADING_READER_ERROR = 4;
    public final static int EXIT_CODE_CONFIG_LOADING_TRANSFORMER_ERROR = 5;
    public final static int EXIT_CODE_CONFIG_LOADING_DATAQUALITY_ERROR = 6;
    public final static int EXIT_CODE_CONFIG_LOADING_WRITER_ERROR = 7;

    // Data Model Initialization Error
    public final static int EXIT_CODE_INIT_READER_ERROR = 8;
    /**
     * Initialization codes run from 8 to 12. Here writer (10) comes before cdc (11) and dq (12),
     * while among the loading codes dataquality (6) comes before writer (7).
     */
    public final static int EXIT_CODE_INIT_TRANSFORMER_ERROR = 9;
    public final static int EXIT_CODE_INIT_WRITER_ERROR = 10;
    public final static int EXIT_CODE_INIT_CDC_ERROR = 11;
    public final static int EXIT_CODE_INIT_DQ_ERROR = 12;

    // Data Model Runtime Error
    public final static int EXIT_CODE_RUN_READER_ERROR = 13;
    /**
     * Runtime codes follow the same component order as the initialization codes, each 5 higher:
     * reader goes from 8 to 13 and dq from 12 to 17.
     */
    public final static int EXIT_CODE_RUN_TRANSFORMER_ERROR = 14;
    public final static int EXIT_CODE_RUN_WRITER_ERROR = 15;
    public final static int EXIT_CODE_RUN_CDC_ERROR = 16;
    public final static int EXIT_CODE_RUN_DQ_ERROR = 17;

    // XML 파싱 오류
    public static final int EXIT_CODE_CONFIG_ELEMENT_PARSING_ERROR = 18;

    // TASK 실행 오류
    public final static int EXIT_CODE_TASK_RUN_ERROR = 19;

    // TASK 모니터링 오류
    public static final int EXIT_CODE_TASK_MONITOR_ERROR = 20;

    // TASK 모니터링 중단
    public static final int EXIT_CODE_TASK_MONITOR_INTERRUPTED = 21;

}
