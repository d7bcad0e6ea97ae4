/*
 * Reads an XML job configuration and turns it into live plugin objects: queues, readers, SQL
 * executors, writers, transformers, joiners, stored-procedure transformers and data-quality
 * transformers. Each is kept in a map keyed by its config id. A caller first runs one of the
 * loadConfig overloads, which fixes dmElement and wrapperElement, fills the license map and
 * indexes plugin elements by id. Then loadPlugin builds the plugins and wires them to queues from
 * the shared queues map, and the initialize methods give each plugin its id as UID and call its
 * initialize. Private helpers parse properties, column metadata, lookups, parameter tables and
 * file lists during loading, errorCode records which stage failed, and a statistics element can
 * set up a packet sender and the task, job and step ids.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMMapping;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMParameterTable;
import com.lanmeren.dm.core.DMParameterTableRow;
import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMPluginExecutor;
import com.lanmeren.dm.core.IDMPluginFile;
import com.lanmeren.dm.dataquality.DQRule;
import com.lanmeren.dm.dataquality.DQTransformer;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.sap.SapFunctionParamTable;
import com.lanmeren.dm.sap.SapFunctionParameter;
import com.lanmeren.dm.sap.SapFunctionTable;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;
import com.lanmeren.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.xml.sax.InputSource;

/**
 * One instance holds one loaded configuration and the plugins built from it. The plugin, queue and
 * plugin-element maps are created only in the constructor. Loading again on the same instance
 * therefore adds to them rather than starting from empty maps, and a repeated id replaces the
 * earlier entry.
 */
public class DMConfig {
    private static Log log = Log.logFor(DMConfig.class);
    /**
     * Stage code of the most recent failure: 2 for an I/O problem reading the config, 18 for an
     * XML parse error, 3 to 7 for the loadPlugin stages, and 0 when nothing was recorded. The
     * loadConfig overloads and loadPlugin reset it to 0 on entry, so it only ever describes the
     * latest call.
     */
    private int errorCode;
    /**
     * After loading, this is the "dm" child of the document root. It holds the licenses element
     * and the reader, writer, transformer, cdc and dataquality elements, which name plugins by id.
     */
    protected Element dmElement;
    /**
     * The "wrapper" child of dmElement, holding the statistics element, the dataqueue elements,
     * and the plugin elements that carry class names and queue links.
     */
    protected Element wrapperElement;

    /**
     * Stays null until initUDPSender builds one from a statistics element with a server and a
     * numeric port, or until setSender is called.
     */
    private DMPacketSender sender = null;

    //executor
    private HashMap<String, DMReader> sqlexecutors;
    //reader
    private HashMap<String, DMReader> readers;
    //writer
    private HashMap<String, DMWriter> writers;
    //transformer
    private HashMap<String, DMTransformer> transformers;
    //joiner
    private HashMap<String, DMTransformer> joiners;
    //store procedure
    private HashMap<String, DMTransformer> sprocs;
    //data queue
    private HashMap<String, DMQueue> queues;
    //plugin Element table
    protected HashMap<String, Element> pluginEleMap;
    //license key array
    protected HashMap<String, String> licenses;

    /**
     * In milliseconds, so 5 * 1000 gives 5000 ms. It changes only through setSleepTime.
     */
    private int sleepTime = 5 * 1000;// 5 seconds

    /**
     * The three UIDs stay empty strings unless initUDPSender reads them, trimmed, from the
     * statistics element.
     */
    private String taskUID = "";
    private String jobUID = "";
    private String stepUID = "";

    /**
     * Only the plugin, queue and plugin-element maps are created here. licenses stays null until
     * loadConfig runs createLicenseMap, and dmElement and wrapperElement stay null until
     * loadConfig sets them, so loadPlugin needs a prior loadConfig.
     */
    public DMConfig() {
        pluginEleMap = new HashMap<String, Element>();
        queues = new HashMap<String, DMQueue>();
        sqlexecutors = new HashMap<String, DMReader>();
        readers = new HashMap<String, DMReader>();
        writers = new HashMap<String, DMWriter>();
        transformers = new HashMap<String, DMTransformer>();
        joiners = new HashMap<String, DMTransformer>();
        sprocs = new HashMap<String, DMTransformer>();
    }

    /**
     * Validates the path in a fixed order (exists, then is a regular file, then readable), each
     * check failing with its own message, before parsing the file and handing the document to the
     * Document overload. An IOException from the checks or the parse becomes errorCode 2 with the
     * config path in the message, and a JDOMException becomes errorCode 18. Any other exception
     * from the Document overload, such as a NullPointerException for a missing dm element, passes
     * through unwrapped and leaves errorCode at 0.
     */
    public void loadConfig(String configFile) throws Exception {
        errorCode = 0;
        File f = null;
        // check file is exists
        try {
            // A null path makes the File constructor throw. That is turned into an IOException
            // here, outside the second try, so it is not wrapped and errorCode stays 0.
            f = new File(configFile);
        } catch (Exception e) {
            throw new IOException(Messages.getString("DMConfig.File.Invalid",
                    configFile));
        }
        // The existence check comes first, so a missing path reports NotExist rather than NotFile.
        // A directory passes that check and then fails the isFile check.
        try {
            if (!f.exists()) {
                throw new IOException(Messages.getString(
                        "DMConfig.File.NotExist", configFile));
            }
            // check file is file
            if (!f.isFile()) {
                throw new IOException(Messages.getString(
                        "DMConfig.File.NotFile", configFile));
            }
            // check canread
            if (!f.canRead()) {
                throw new IOException(Messages.getString(
                        "DMConfig.File.CanNotRead", configFile));
            }
            Document document = XmlUtil.FileToDocument(configFile);
            loadConfig(document);
        } catch (IOException ex) {
            errorCode = 2;
            // The wrapper message is the localized error for the path, followed by a newline and
            // the original message. The original exception stays attached as the cause.
            String msg = Messages.getString("DMConfig.Error", configFile)
                    + "\n" + ex.getMessage();
            throw new Exception(msg, ex);
        } catch (JDOMException ex) {
            errorCode = 18;
            throw new Exception(Messages.getString("DMConfig.Error.XML",
                    configFile) + "\n" + ex.getMessage(), ex);
        }
    }

    /**
     * load xml file to dmconfig object
     *
     * @param is
     * @throws IOException
     * @throws Exception
     */
    public void loadConfig(InputSource is) throws Exception {
        // An InputSource has no path to check. The wrapper messages carry an empty name and no
        // copy of the original message, which is kept only as the cause. Error codes match the
        // file overload: 2 for I/O and 18 for XML.
        errorCode = 0;
        try {
            Document document = XmlUtil.InputSourceToDocument(is);
            loadConfig(document);
        } catch (IOException ex) {
            errorCode = 2;
            throw new Exception(Messages.getString("DMConfig.Error", ""), ex);
        } catch (JDOMException ex) {
            errorCode = 18;
            throw new Exception(Messages.getString("DMConfig.Error.XML", ""),
                    ex);
        }
    }

    /**
     * Sets up the config tree only: the two root elements, the statistics settings, the license
     * map and the plugin-element index. No plugin object is created here. loadPlugin later reads
     * the maps prepared by this method.
     */
    public void loadConfig(Document document) throws Exception {
        errorCode = 0;
        dmElement = document.getRootElement();
        // Only the "dm" child of the root is used; the previous assignment is overwritten. A
        // missing "dm" or "wrapper" child ends in a NullPointerException from the next line, which
        // DMWrapper turns into exit code 2.
        dmElement = document.getRootElement().getChild("dm");
        wrapperElement = dmElement.getChild("wrapper");
        // The statistics element is optional. Without it no sender is set up, and the UIDs and
        // system properties are left as they were.
        Element statElement = wrapperElement.getChild("statistics");
        if (statElement != null) {
            // The statistics sender is set up before the system properties are set. When the
            // attribute check in initUDPSender fails, the error is only logged and loading goes
            // on.
            initUDPSender(statElement);

            // server and tcpport are read again here, whatever initUDPSender decided, and
            // published as JVM-wide system properties, so they apply even when no sender was
            // created. A missing attribute leaves any earlier value of its property in place.
            String serverIP = statElement.getAttributeValue("server");
            String tcpPort = statElement.getAttributeValue("tcpport");
            if (serverIP != null) {
                System.setProperty("jcsserver.ip", serverIP);
            }
            if (tcpPort != null) {
                System.setProperty("jcsserver.tcp.port", tcpPort);
            }
        }
        // create license map
        createLicenseMap();
        // Create Plugin Element Map
        createPluginEleMap();
    }

    /**
     * Each call builds a new map, so licenses from an earlier load are dropped. Without a licenses
     * element it returns before publishing: the new empty map stays in this field, while
     * TRExpression.licenses keeps whatever it held before.
     */
    private void createLicenseMap() {
        this.licenses = new HashMap<String, String>();
        Element ele = dmElement.getChild("licenses");
        if (ele == null) {
            return;
        }
        // All children are fetched and then filtered by name, so any other element inside licenses
        // is skipped silently.
        List<Element> list = (List<Element>) ele.getChildren();
        for (Element e : list) {
            if (e.getName().equals("license")) {
                // A missing id gives the null key, which HashMap accepts. A repeated id keeps the
                // last code: two license elements with id "x" holding "A" and then "B" leave "x"
                // mapped to "B".
                String id = e.getAttributeValue("id");
                // The code is the element text with leading and trailing whitespace removed, so
                // line breaks around it in the XML do not matter.
                String code = e.getTextTrim();
                licenses.put(id, code);
            }
        }
        // The license map is also published through a static field of TRExpression. The last
        // config loaded therefore wins for every expression in the JVM.
        TRExpression.licenses = this.licenses;
    }

    // Group all plugin into plugin Element table
    private void createPluginEleMap() {
        List<Element> pluginEleList;
        Element pluginEle;
        String id;
        // Plugin elements are keyed by their id exactly as written, without trimming. A repeated
        // id keeps the later element, and one with no id goes under the null key. Since the map is
        // never cleared, entries from an earlier load stay unless overwritten.
        pluginEleList = wrapperElement.getChildren("plugin");
        for (int i = 0; i < pluginEleList.size(); i++) {

            pluginEle = (Element) pluginEleList.get(i);
            id = pluginEle.getAttributeValue("id");
            pluginEleMap.put(id, pluginEle);
        }
    }

    /**
     * Queues are loaded first, because readers, transformers and writers look their queues up by
     * id in the queues map. Each stage sets its own errorCode before rethrowing: 3 for queues, 4
     * for readers, 5 for transformers and CDC, 6 for data quality, 7 for writers.
     */
    public void loadPlugin() throws Exception {
        // This start message is logged whether or not SIMPLE is set in DMContext.
        log.message(Messages.getString("DMConfig.Init.LoadPlugin"));

        errorCode = 0;
        // Each stage has its own try, so the first failing stage stops the later ones, while
        // plugins built by earlier stages stay in their maps. The rethrown exception keeps the
        // stage's message and carries the original as its cause.
        try {
            loadQueues();
        } catch (Exception e) {
            errorCode = 3;
            throw new Exception(e.getMessage(), e);
        }
        try {
            loadReaders();
        } catch (Exception e) {
            errorCode = 4;
            throw new Exception(e.getMessage(), e);
        }
        try {
            loadTransformers();
        } catch (Exception e) {
            errorCode = 5;
            throw new Exception(e.getMessage(), e);
        }
        try {
            loadCDCTransformers();
        } catch (Exception e) {
            errorCode = 5;
            throw new Exception(e.getMessage(), e);
        }
        try {
            // Data-quality transformers are also stored in the transformers map, after
            // transformers and CDC. A data-quality id equal to one of theirs therefore replaces
            // that entry.
            loadDataQuality();
        } catch (Exception e) {
            errorCode = 6;
            throw new Exception(e.getMessage(), e);
        }
        try {
            // Writers load last, after every queue exists. Unlike readers, they can also reference
            // several input and output queues.
            loadWriters();
        } catch (Exception e) {
            errorCode = 7;
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Builds each DMQueue from the dataqueue children of wrapperElement, in document order, and
     * registers it under its trimmed id. Every later loader resolves queue references through this
     * map, so a plugin can only use queues defined here.
     */
    private void loadQueues() throws Exception {
        // SIMPLE in DMContext only suppresses log output. When it is absent it is treated as
        // false.
        Boolean bSimple = (Boolean) DMContext.get("SIMPLE");
        if (bSimple == null) {
            bSimple = false;
        }

        String classValue;
        String idValue;

        try {
            List<Element> queueEleList = wrapperElement.getChildren("dataqueue");
            if (queueEleList == null || queueEleList.size() == 0) {
                return;
            }
            for (int i = 0; i < queueEleList.size(); i++) {
                Element element = queueEleList.get(i);
                // Only id and class are flagged true. size, leftendname and rightendname are read
                // as optional further down.
                Map<String, Boolean> attributes = new HashMap<String, Boolean>();
                attributes.put("id", true);
                attributes.put("class", true);
                if (!XmlUtil.isLegalAttribute(element, attributes)) {
                    throw new Exception(Messages.getString("DMConfig.LoadQueue.IllegalAttribute"));
                }

                // Both values are trimmed, so an id written as " q1 " is registered as "q1". That
                // matches the trimmed queue references read by the other loaders.
                idValue = element.getAttributeValue("id").trim();
                classValue = element.getAttributeValue("class").trim();
                String leftendname = element.getAttributeValue("leftendname");
                String rightendname = element.getAttributeValue("rightendname");
                // Missing end names become empty strings, so the setters below never receive null.
                if (leftendname == null) {
                    leftendname = "";
                }
                if (rightendname == null) {
                    rightendname = "";
                }
                Class<?> queueClass = null;
                try {
                    // Only queue loading and the initialize methods honor SIMPLE. The reader,
                    // writer, transformer and CDC loaders log their class messages regardless.
                    if (!bSimple) {
                        String s = "Loading data queue class '" + classValue + "' for '" + idValue + "'";
                        log.message(s);
                    }
                    // Queue classes come from the wrapper's loader rather than through
                    // DMPluginUtil, so no license check applies to them.
                    queueClass = DMWrapper.getLoader().loadClass(classValue);
                } catch (Exception e) {
                    // This message is wrapped again by the outer catch, so the cause chain runs
                    // from the LoadQueue error, to this message, to the loader's own exception.
                    String s = "Loading data queue class '" + classValue + "' error";
                    throw new Exception(s, e);
                }
                Constructor<?> constructor = null;
                DMQueue queue = null;
                String sizeValue = element.getAttributeValue("size");
                // With no "size" the queue class needs a public no-arg constructor. With a size it
                // needs a public (int) constructor, and a size that is not a number fails with
                // NumberFormatException, which is wrapped as a load error.
                if (StringUtil.isBlank(sizeValue)) {
                    constructor = queueClass.getConstructor();
                    // A class that does not implement DMQueue fails with ClassCastException, which
                    // the outer catch wraps like any other load error.
                    queue = (DMQueue) constructor.newInstance();
                } else {
                    constructor = queueClass.getConstructor(new Class[]{int.class});
                    // For example, size=" 500 " is trimmed and passed to the (int) constructor as
                    // 500.
                    queue = (DMQueue) constructor.newInstance(new Object[]{Integer.parseInt(sizeValue.trim())});
                }
                queue.setLeftEndName(leftendname);
                queue.setRightEndName(rightendname);

                // A duplicate queue id replaces the earlier queue. Plugins that already took the
                // earlier instance keep it.
                queues.put(idValue, queue);
            }
        } catch (Exception e) {
            // Every failure here, including reflection errors, ends under the single LoadQueue
            // message key with the original as cause. loadPlugin then records errorCode 3.
            throw new Exception(Messages.getString("DMConfig.LoadQueue.Error"), e);
        }
    }

    /**
     * Builds one DMReader per reader element of dmElement, in document order. Each one lands in
     * sqlexecutors when it implements IDMPluginExecutor, and in readers otherwise. Reader elements
     * with the same id share a plugin element and therefore a class, so the later one replaces the
     * earlier in the same map.
     */
    protected void loadReaders() throws Exception {
        String readerID, queueID;
        String classValue;
        Element readerElement, readerPluginEle, queueEle;

        try {
            List<Element> readerEleList = dmElement.getChildren("reader");
            if (readerEleList == null || readerEleList.size() == 0) {
                return;
            }
            for (int i = 0; i < readerEleList.size(); i++) {
                readerElement = readerEleList.get(i);
                Map<String, Boolean> attributes = new HashMap<String, Boolean>();
                attributes.put("id", true);
                if (!XmlUtil.isLegalAttribute(readerElement, attributes)) {
                    throw new Exception(Messages.getString("DMConfig.LoadReaderPlugin.IllegalAttribute"));
                }
                // The trimmed id must equal the plugin element's id as written, because
                // pluginEleMap keys are stored untrimmed.
                readerID = readerElement.getAttributeValue("id").trim();
                // A reader element names a plugin element by id. The class and the queue come from
                // the plugin element, and the reader element adds its own props and files.
                readerPluginEle = (Element) pluginEleMap.get(readerID);
                if (readerPluginEle == null) {
                    throw new Exception(Messages.getString("DMConfig.LoadReaderPlugin.NoPluginElement", readerID));
                }
                //check plugin element legal?
                attributes = new HashMap<String, Boolean>();
                // Reader plugin elements are checked for class and jar, while the writer,
                // transformer, CDC and data-quality loaders check class only.
                attributes.put("class", true);
                attributes.put("jar", true);
                if (!XmlUtil.isLegalAttribute(readerPluginEle, attributes)) {
                    throw new Exception(Messages.getString("DMConfig.LoadReaderPlugin.IllegalAttributePlugin"));
                }

                classValue = readerPluginEle.getAttributeValue("class").trim();
                Class<?> readerClass = null;
                try {
                    String msg = "Loading reader plugin class '" + classValue + "' for '" + readerID + "'";
                    log.message(msg);
                    // The license map is passed along with the plugin element, so plugin classes
                    // are resolved against the licenses loaded by loadConfig.
                    readerClass = DMPluginUtil.getPluginClass(classValue, readerPluginEle, licenses);
                } catch (Exception e) {
                    // The reader variant appends the cause's message to its own, while the other
                    // loaders only attach the cause.
                    String msg = "Loading reader plugin class '" + classValue + "' error";
                    throw new Exception(msg + ": " + e.getMessage(), e);
                }

                // newInstance needs a public no-arg constructor. The cast fails with
                // ClassCastException for a class that is not a DMReader. Both failures end in the
                // outer catch.
                DMReader reader = (DMReader) readerClass.newInstance();
                queueEle = readerPluginEle.getChild("queue");
                // getChild returns only the first queue child. A reader with no queue child gets
                // no data queue, which is not an error here.
                if (queueEle != null) {
                    // An illegal queue element is tolerated only for executor plugins. Every other
                    // reader fails on it.
                    if (!XmlUtil.isLegalElement(queueEle)) {
                        if (!(reader instanceof IDMPluginExecutor)) {
                            throw new Exception(Messages.getString("DMConfig.LoadReaderPlugin.IllegalQueue"));
                        }
                    } else {
                        // A well-formed queue element holds the queue id as its text, and that id
                        // must already exist in the queues map.
                        queueID = queueEle.getTextTrim();
                        // The text is trimmed, so whitespace around the id inside the queue
                        // element is ignored.
                        DMQueue q = queues.get(queueID);
                        if (q == null) {
                            throw new Exception(Messages.getString(
                                    "DMConfig.LoadReaderPlugin.NotExistingQueue", queueID, readerID));
                        }
                        reader.setDataQueue(q);
                    }
                }
                // The property object is built and set on the reader before files are added,
                // because extendPath reads the reader's property when it expands wildcards.
                DMProperty prop = getReaderProperty(reader, readerElement, readerPluginEle);
                reader.setProperty(prop);
                loadDataFile(reader, readerElement);
                // Executor readers are stored apart from ordinary readers, so they are initialized
                // by initializeSQLExecutorPlugin and not by initializeReaderPlugin.
                if (reader instanceof IDMPluginExecutor) {
                    sqlexecutors.put(readerID, reader);
                    List<Element> list = readerPluginEle.getChildren("prop");
                    StringBuffer stringBuffer = new StringBuffer();
                    for (Element ele : list) {
                        String name = ele.getAttributeValue("name");
                        String value = ele.getAttributeValue("value");
                        // Every plugin prop whose name contains "LIB_VER" adds its value to a
                        // comma-joined list. For example, values "a" and "b" give LIB_VER = "a,b",
                        // with the trailing comma cut off. This runs after setProperty and relies
                        // on the same prop instance being held by the reader. A prop without a
                        // name throws here.
                        if (name.indexOf("LIB_VER") != -1) {
                            stringBuffer.append(value);
                            stringBuffer.append(",");
                        }
                    }
                    // The joined value is stored only when at least one LIB_VER prop was found.
                    // Otherwise any LIB_VER value set by getReaderProperty is left as it was.
                    if (stringBuffer.length() > 0) {
                        prop.setProperty("LIB_VER", stringBuffer.substring(0, stringBuffer.length() - 1));
                    }
                } else {
                    // Ordinary readers are keyed by trimmed id, and initializeReaderPlugin later
                    // uses that key as the reader's UID.
                    readers.put(readerID, reader);
                }
            }
        } catch (Exception e) {
            // Reader failures are wrapped under the LoadReaderPlugin error key, with the inner
            // message as an argument. loadPlugin then records errorCode 4.
            throw new Exception(Messages.getString(
                    "DMConfig.LoadReaderPlugin.Error", e.getMessage()), e);
        }
    }

    /**
     * This applies only to plugins that implement IDMPluginFile. Each "file" child needs a "path"
     * and a "name". Each file added after expansion gets the same count, size and control file.
     */
    protected void loadDataFile(Object plugin, Element element) throws Exception {
        if (!(plugin instanceof IDMPluginFile)) {
            return;
        }

        Element fileEle;
        // File children are read from the element passed in. The loaders pass the reader or writer
        // element here, not the plugin element.
        List<Element> filePathList = element.getChildren("file");
        if (filePathList == null || filePathList.size() == 0) {
            return;
        }
        for (int j = 0; j < filePathList.size(); j++) {
            fileEle = filePathList.get(j);
            HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
            attributes.put("path", true);
            attributes.put("name", true);
            // path and name are the two attributes flagged true. count, size and controlfile are
            // read as optional below.
            if (!XmlUtil.isLegalAttribute(fileEle, attributes)) {
                throw new Exception(Messages.getString("DMConfig.FileEle.IllegalAttribute"));
            }

            String path = fileEle.getAttributeValue("path").trim();
            String name = fileEle.getAttributeValue("name").trim();
            // An empty path means the current directory, and a separator is appended when none is
            // present. For example, path "" with name "a.txt" gives "./a.txt" on Unix.
            if (path.isEmpty()) {
                path = ".";
            }
            // Either separator counts as already terminated, so "/data/" and "C:\\data\\" are kept
            // as they are. "data" becomes "data/" on Unix or "data\\" on Windows.
            if (!path.endsWith("/") && !path.endsWith("\\")) {
                path = path + File.separator;
            }

            String countValue = fileEle.getAttributeValue("count");
            String sizeValue = fileEle.getAttributeValue("size");
            // The control file value is passed on as written, without trimming.
            String controlFileValue = fileEle.getAttributeValue("controlfile");

            Long nCount = null;
            Long nSize = null;

            // Count and size are parsed separately. A value that is not a number stays unset
            // without any error.
            try {
                if (countValue != null) {
                    // For example, count=" 1200 " parses to 1200, and each added file then gets a
                    // record count of 1200.
                    nCount = Long.parseLong(countValue.trim());
                }
            } catch (NumberFormatException e) {
            }
            try {
                if (sizeValue != null) {
                    nSize = Long.parseLong(sizeValue.trim());
                }
            } catch (NumberFormatException e) {
            }
            List<String> files = extendPath(path + name, plugin);
            for (String file : files) {
                // addDataFile is expected to return the new file count, so n - 1 is the index of
                // the file just added.
                int n = ((IDMPluginFile) plugin).addDataFile(file);
                if (nCount != null) {
                    ((IDMPluginFile) plugin).setDataFileRecordCount(n - 1, nCount.longValue());
                }
                if (nSize != null) {
                    ((IDMPluginFile) plugin).setDataFileSize(n - 1, nSize.longValue());
                }
                if (controlFileValue != null) {
                    ((IDMPluginFile) plugin).setControlFile(n - 1, controlFileValue);
                }
            }
        }
    }

    /**
     * Builds one DMWriter per writer element of dmElement, in document order, and stores each in
     * writers under its trimmed id; a repeated id replaces the earlier writer. Queue references
     * must name queues created by loadQueues.
     */
    protected void loadWriters() throws Exception {
        String writerID, queueID;
        String classValue;
        Element writerElement, queueEle, writerPluginEle;

        try {
            List<Element> writerEleList = dmElement.getChildren("writer");
            if (writerEleList == null || writerEleList.size() == 0) {
                return;
            }
            for (int i = 0; i < writerEleList.size(); i++) {
                writerElement = writerEleList.get(i);
                HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
                attributes.put("id", true);
                if (!XmlUtil.isLegalAttribute(writerElement, attributes)) {
                    throw new Exception(Messages.getString("DMConfig.LoadWriterPlugin.IllegalAttribute"));
                }
                writerID = writerElement.getAttributeValue("id").trim();
                // As with readers, the trimmed writer id must match the plugin element's id as
                // written.
                writerPluginEle = (Element) this.pluginEleMap.get(writerID);

                if (writerPluginEle == null) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadWriterPlugin.NoPluginElement", writerID));
                }

                attributes = new HashMap<String, Boolean>();
                attributes.put("class", true);
                if (!XmlUtil.isLegalAttribute(writerPluginEle, attributes)) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadWriterPlugin.IllegalAttributePlugin"));
                }

                classValue = writerPluginEle.getAttributeValue("class").trim();
                Class<?> writerClass = null;
                try {
                    String msg = "Loading writer plugin class '" + classValue + "' for '" + writerID + "'";
                    log.message(msg);
                    writerClass = DMPluginUtil.getPluginClass(classValue, writerPluginEle, licenses);
                } catch (Exception e) {
                    String msg = "Loading writer plugin class '" + classValue + "' error";
                    // Unlike the reader variant, the cause's message is not appended here. It is
                    // only attached as the cause.
                    throw new Exception(msg, e);
                }

                // newInstance needs a public no-arg constructor. A class that is not a DMWriter
                // fails the cast and lands in the outer catch.
                DMWriter writer = (DMWriter) writerClass.newInstance();
                queueEle = writerPluginEle.getChild("queue");
                // A single "queue" element takes precedence. The inputqueue and outputqueue lists
                // are read only when it is absent.
                if (queueEle != null) {
                    // An illegal queue element always fails for writers; there is no executor
                    // exemption as in loadReaders.
                    if (!XmlUtil.isLegalElement(queueEle)) {
                        throw new Exception(Messages.getString("DMConfig.LoadWriterPlugin.IllegalQueue"));
                    }
                    queueID = queueEle.getTextTrim();
                    DMQueue q = queues.get(queueID);
                    if (q == null) {
                        throw new Exception(Messages.getString(
                                "DMConfig.LoadWriterPlugin.NotExistingQueue",
                                queueID, writerID));
                    }
                    writer.setDataQueue(q);
                } else {
                    // The input and output lists are each optional, so a writer may end up with no
                    // queue at all without an error.
                    List<Element> inputQueueEles = writerPluginEle.getChildren("inputqueue");
                    if (inputQueueEles != null && inputQueueEles.size() > 0) {
                        String msg = "Writer plugin '" + writerID + "' has defined inputqueue elemenet.";
                        log.message(msg);
                        int inputQueueID = 0;
                        String inputQueueRefID;
                        Element inputQueueEle;
                        for (int j = 0; j < inputQueueEles.size(); j++) {
                            inputQueueEle = inputQueueEles.get(j);
                            attributes = new HashMap<String, Boolean>();
                            attributes.put("id", true);
                            // Both branches give the same result, so the slot index is always the
                            // element's position. An "id" attribute never changes it.
                            if (XmlUtil.isLegalElement(inputQueueEle)
                                    && XmlUtil.isLegalAttribute(inputQueueEle, attributes)) {
                                inputQueueID = j;
                            } else {
                                inputQueueID = j;
                            }

                            inputQueueRefID = inputQueueEle.getText().trim();
                            DMQueue inputQueue = queues.get(inputQueueRefID);
                            if (inputQueue == null) {
                                // Writer queue errors reuse the transformer message key.
                                throw new Exception(Messages.getString(
                                        "DMConfig.LoadTransformerPlugin.NotExistingQueue",
                                        inputQueueRefID, writerID));
                            }
                            // For example, three inputqueue elements naming q1, q2 and q3 fill
                            // slots 0, 1 and 2.
                            writer.setInputQueue(inputQueueID, inputQueue);
                        }
                    }
                    List<Element> outputQueueEles = writerPluginEle.getChildren("outputqueue");
                    if (outputQueueEles != null && outputQueueEles.size() > 0) {
                        String msg = "Writer plugin '" + writerID + "' has defined outputqueue elemenet.";
                        log.message(msg);

                        int outputQueueID = 0;
                        String outputQueueRefID;
                        Element outputQueueEle;
                        for (int j = 0; j < outputQueueEles.size(); j++) {
                            outputQueueEle = outputQueueEles.get(j);
                            attributes = new HashMap<String, Boolean>();
                            attributes.put("id", true);
                            if (XmlUtil.isLegalElement(outputQueueEle)
                                    && XmlUtil.isLegalAttribute(outputQueueEle, attributes)) {
                                outputQueueID = j;
                            } else {
                                outputQueueID = j;
                            }

                            outputQueueRefID = outputQueueEle.getText().trim();
                            // An output queue element with empty text leaves that slot unset
                            // instead of failing.
                            if (!outputQueueRefID.equals("")) {
                                DMQueue outputQueue = queues.get(outputQueueRefID);
                                if (outputQueue == null) {
                                    throw new Exception(Messages.getString(
                                            "DMConfig.LoadTransformerPlugin.NotExistingQueue",
                                            outputQueueRefID, writerID));
                                }
                                // For example, outputqueue texts "q1", "" and "q3" set slots 0 and
                                // 2 and leave slot 1 unset.
                                writer.setOutputQueue(outputQueueID, outputQueue);
                            }
                        }
                    }
                }
                // Props are built after the queues are wired, and files after props, for the same
                // reason as with readers.
                DMProperty prop = getWriterProperty(writer, writerElement, writerPluginEle);
                writer.setProperty(prop);
                loadDataFile(writer, writerElement);
                // The writer is registered only after its props and files load, so a failure in
                // either leaves it out of the map.
                writers.put(writerID, writer);
            }
        } catch (Exception e) {
            // Writer failures end under the LoadWriterPlugin error key, and loadPlugin then
            // records errorCode 7.
            throw new Exception(Messages.getString(
                    "DMConfig.LoadWriterPlugin.Error", e.getMessage()), e);
        }
    }

    /**
     * Builds DMTransformer plugins from transformer elements and sorts each, by its exact class
     * name, into joiners, sprocs or transformers, all keyed by trimmed id. The three class names
     * checked below may omit input or output queues. Any other class needs at least one of each.
     */
    protected void loadTransformers() throws Exception {
        List<Element> inputQueueEles;
        List<Element> outputQueueEles;
        Element transformerPluginEle, transformerElement;
        String classValue, queueID;
        String transformerID;
        try {
            List<Element> transformerEleList = dmElement.getChildren("transformer");
            if (transformerEleList == null || transformerEleList.size() == 0) {
                return;
            }
            for (int i = 0; i < transformerEleList.size(); i++) {
                transformerElement = transformerEleList.get(i);
                HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
                attributes.put("id", true);
                if (!XmlUtil.isLegalAttribute(transformerElement, attributes)) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadTransformerPlugin.IllegalAttribute"));
                }
                transformerID = transformerElement.getAttributeValue("id").trim();
                transformerPluginEle = (Element) this.pluginEleMap.get(transformerID);
                if (transformerPluginEle == null) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadTransformerPlugin.NoPluginElement",
                            transformerID));
                }

                attributes = new HashMap<String, Boolean>();
                attributes.put("class", true);
                if (!XmlUtil.isLegalAttribute(transformerPluginEle, attributes)) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadTransformerPlugin.IllegalAttributePlugin"));
                }

                classValue = transformerPluginEle.getAttributeValue("class").trim();
                Class<?> transformerClass = null;
                try {
                    String msg = "Loading transformer plugin class '" + classValue + "' for '" + transformerID + "'";
                    log.message(msg);
                    transformerClass = DMPluginUtil.getPluginClass(classValue, transformerPluginEle, licenses);
                } catch (Exception e) {
                    String msg = "Loading transformer plugin class '" + classValue + "' error";
                    throw new Exception(msg, e);
                }

                DMTransformer transformer = (DMTransformer) transformerClass.newInstance();
                inputQueueEles = transformerPluginEle.getChildren("inputqueue");
                //Joiner don't need inputQueue

                if (inputQueueEles == null ||
                        inputQueueEles.size() == 0 &&
                                !classValue.equals("com.lanmeren.dm.plugin.PluginTransformerJoiner") &&
                                !classValue.equals("com.lanmeren.dm.plugin.PluginTransformerJoinerFile") &&
                                !classValue.equals("com.lanmeren.dm.plugin.PluginTransformerStoredProcedure")) {
                    throw new Exception(
                            Messages.getString("DMConfig.LoadTransformerPlugin.NoInputQueue"));
                }
                int inputQueueID = 0;
                // The slot index is the element's position in both branches. The "id" attribute is
                // validated but not used.
                for (int j = 0; j < inputQueueEles.size(); j++) {
                    Element inputQueueEle = inputQueueEles.get(j);
                    attributes = new HashMap<String, Boolean>();
                    attributes.put("id", true);
                    if (XmlUtil.isLegalElement(inputQueueEle) && XmlUtil.isLegalAttribute(inputQueueEle, attributes)) {
                        inputQueueID = j;
                    } else {
                        inputQueueID = j;
                    }

                    // Unlike outputs, input queue text is not checked for emptiness here. It must
                    // name a queue in the map.
                    queueID = inputQueueEle.getText().trim();
                    DMQueue inputQueue = queues.get(queueID);
                    if (inputQueue == null) {
                        throw new Exception(Messages.getString(
                                "DMConfig.LoadTransformerPlugin.NotExistingQueue",
                                queueID, transformerID));
                    }
                    transformer.setInputQueue(inputQueueID, inputQueue);
                }
                outputQueueEles = transformerPluginEle.getChildren("outputqueue");
                //Joiner don't need outputQueue
                if (outputQueueEles == null ||
                        outputQueueEles.size() == 0 &&
                                !classValue.equals("com.lanmeren.dm.plugin.PluginTransformerJoiner") &&
                                !classValue.equals("com.lanmeren.dm.plugin.PluginTransformerJoinerFile") &&
                                !classValue.equals("com.lanmeren.dm.plugin.PluginTransformerStoredProcedure")) {
                    throw new Exception(
                            Messages.getString("DMConfig.LoadTransformerPlugin.NoOutputQueue"));
                }
                int outputQueueID = 0;
                for (int j = 0; j < outputQueueEles.size(); j++) {
                    Element outputQueueEle = outputQueueEles.get(j);
                    attributes = new HashMap<String, Boolean>();
                    attributes.put("id", true);
                    if (XmlUtil.isLegalElement(outputQueueEle) && XmlUtil.isLegalAttribute(outputQueueEle, attributes)) {
                        outputQueueID = j;
                    } else {
                        outputQueueID = j;
                    }
                    queueID = outputQueueEle.getText().trim();
                    // An empty output queue element leaves that slot unset.
                    if (!queueID.equals("")) {
                        DMQueue outputQueue = queues.get(queueID);
                        if (outputQueue == null) {
                            throw new Exception(Messages.getString(
                                    "DMConfig.LoadTransformerPlugin.NotExistingQueue",
                                    queueID, transformerID));
                        }
                        transformer.setOutputQueue(outputQueueID, outputQueue);
                    }
                }


                // Routing uses the exact class name string, so a subclass or a renamed joiner is
                // treated as a plain transformer. Joiners and transformers get lookup tables.
                // Stored procedures get only SP column meta and no lookups.
                if (classValue.equals("com.lanmeren.dm.plugin.PluginTransformerJoiner") ||
                        classValue.equals("com.lanmeren.dm.plugin.PluginTransformerJoinerFile")) {
                    // Lookup tables are attached before the property object is set, for joiners
                    // just as for ordinary transformers.
                    loadLookupTable(transformer, transformerElement);
                    DMProperty prop = getTransformerProperty(transformerElement, transformerPluginEle);
                    transformer.setProperty(prop);
                    joiners.put(transformerID, transformer);
                }
                //stored procedure
                else if (classValue.equals("com.lanmeren.dm.plugin.PluginTransformerStoredProcedure")) {
                    // The stored-procedure property set holds props and stored-procedure column
                    // meta only. It has no input, output or mapping-rule sections.
                    DMProperty prop = getTransformerSPProperty(transformerElement, transformerPluginEle);
                    transformer.setProperty(prop);
                    sprocs.put(transformerID, transformer);
                }
                // end stored procedure
                else {
                    loadLookupTable(transformer, transformerElement);
                    DMProperty prop = getTransformerProperty(transformerElement, transformerPluginEle);
                    transformer.setProperty(prop);
                    transformers.put(transformerID, transformer);
                }

            }
        } catch (Exception e) {
            // Failures end under the LoadTransformerPlugin error key, and loadPlugin then records
            // errorCode 5.
            throw new Exception(
                    Messages.getString(
                            "DMConfig.LoadTransformerPlugin.Error", e.getMessage()), e);
        }
    }

    /**
     * CDC transformers always need both input and output queues. They are stored in the same map
     * as ordinary transformers, so a CDC id equal to a transformer id replaces it.
     */
    protected void loadCDCTransformers() throws Exception {
        List<Element> inputQueueEles;
        List<Element> outputQueueEles;
        Element cdcPluginEle, cdcElement;
        String classValue, queueID;
        String cdcID;
        try {
            List<Element> cdcEleList = dmElement.getChildren("cdc");
            if (cdcEleList == null || cdcEleList.size() == 0) {
                return;
            }
            for (int i = 0; i < cdcEleList.size(); i++) {
                cdcElement = cdcEleList.get(i);
                HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
                attributes.put("id", true);
                if (!XmlUtil.isLegalAttribute(cdcElement, attributes)) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadCDCTransformerPlugin.IllegalAttribute"));
                }
                cdcID = cdcElement.getAttributeValue("id").trim();
                cdcPluginEle = (Element) this.pluginEleMap.get(cdcID);
                if (cdcPluginEle == null) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadCDCTransformerPlugin.NoPluginElement",
                            cdcID));
                }
                attributes = new HashMap<String, Boolean>();
                attributes.put("class", true);
                if (!XmlUtil.isLegalAttribute(cdcPluginEle, attributes)) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadCDCTransformerPlugin.IllegalAttributePlugin"));
                }
                classValue = cdcPluginEle.getAttributeValue("class").trim();
                Class<?> transformerClass = null;
                try {
                    String msg = "Loading CDC transformer plugin class '" + classValue + "' for '" + cdcID + "'";
                    log.message(msg);
                    transformerClass = DMPluginUtil.getPluginClass(classValue, cdcPluginEle, licenses);
                } catch (Exception e) {
                    String msg = "Loading CDC transformer plugin class '" + classValue + "' error";
                    throw new Exception(msg, e);
                }
                DMTransformer transformer = (DMTransformer) transformerClass.newInstance();
                // CDC has no exempt classes, so any CDC plugin element without an inputqueue fails
                // here.
                inputQueueEles = cdcPluginEle.getChildren("inputqueue");
                if (inputQueueEles == null || inputQueueEles.size() == 0) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadCDCTransformerPlugin.NoInputQueue"));
                }
                int inputQueueID = 0;
                for (int j = 0; j < inputQueueEles.size(); j++) {
                    Element inputQueueEle = inputQueueEles.get(j);
                    attributes = new HashMap<String, Boolean>();
                    attributes.put("id", true);
                    if (XmlUtil.isLegalElement(inputQueueEle) && XmlUtil.isLegalAttribute(inputQueueEle, attributes)) {
                        // Unlike loadTransformers, CDC uses the numeric "id" attribute as the
                        // slot. A non-number throws NumberFormatException. An element that fails
                        // validation goes to slot 0, so several such elements overwrite each
                        // other.
                        inputQueueID = Integer.parseInt(inputQueueEle.getAttributeValue("id").trim());
                    } else {
                        inputQueueID = 0;
                    }

                    queueID = inputQueueEle.getText().trim();
                    DMQueue inputQueue = queues.get(queueID);
                    if (inputQueue == null) {
                        throw new Exception(Messages.getString(
                                "DMConfig.LoadCDCTransformerPlugin.NotExistingQueue",
                                queueID, cdcID));
                    }
                    transformer.setInputQueue(inputQueueID, inputQueue);
                }
                outputQueueEles = cdcPluginEle.getChildren("outputqueue");
                if (outputQueueEles == null || outputQueueEles.size() == 0) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadCDCTransformerPlugin.NoOutputQueue"));
                }
                int outputQueueID = 0;
                for (int j = 0; j < outputQueueEles.size(); j++) {
                    Element outputQueueEle = outputQueueEles
                            .get(j);
                    attributes = new HashMap<String, Boolean>();
                    attributes.put("id", true);
                    if (XmlUtil.isLegalElement(outputQueueEle)
                            && XmlUtil.isLegalAttribute(outputQueueEle,
                            attributes)) {
                        // For example, an outputqueue element with id "1" and text "q2" puts queue
                        // q2 into output slot 1.
                        outputQueueID = Integer
                                .parseInt(outputQueueEle
                                        .getAttributeValue("id").trim());
                    } else {
                        outputQueueID = 0;
                    }

                    // Unlike loadTransformers, an empty output queue text is not skipped here. It
                    // must name an existing queue.
                    queueID = outputQueueEle.getText().trim();
                    DMQueue outputQueue = queues.get(queueID);
                    if (outputQueue == null) {
                        throw new Exception(Messages.getString(
                                "DMConfig.LoadCDCTransformerPlugin.NotExistingQueue",
                                queueID, cdcID));
                    }
                    transformer.setOutputQueue(outputQueueID, outputQueue);
                }

                // CDC transformers get the same property set as ordinary transformers, but no
                // lookup tables.
                DMProperty prop = getTransformerProperty(cdcElement,
                        cdcPluginEle);
                transformer.setProperty(prop);
                transformers.put(cdcID, transformer);

            }
        } catch (Exception e) {
            throw new Exception(
                    Messages.getString(
                            "DMConfig.LoadCDCTransformerPlugin.Error",
                            e.getMessage()), e);
        }
    }

    /**
     * Builds DQTransformer plugins, each wired to exactly one input and one output queue taken
     * from the first inputqueue and outputqueue children of the plugin element. Properties are
     * built as for transformers, and rules come from the dataquality element itself. Unlike the
     * other loaders, nothing is logged before the class is loaded.
     */
    protected void loadDataQuality() throws Exception {
        Element dataqualityPluginEle, dataQualityElement, inputQueueEle, outputQueueEle;
        String classValue, inputQueueRefID, outQueueRefID;
        String dataqualityID;
        try {
            List<Element> dataQualityEleList = dmElement.getChildren("dataquality");
            if (dataQualityEleList == null || dataQualityEleList.size() == 0) {
                return;
            }
            for (int i = 0; i < dataQualityEleList.size(); i++) {
                dataQualityElement = dataQualityEleList.get(i);
                HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
                attributes.put("id", true);
                if (!XmlUtil.isLegalAttribute(dataQualityElement, attributes)) {
                    throw new Exception(Messages.getString("DMConfig.LoadDataQualityPlugin.IllegalAttribute"));
                }
                dataqualityID = dataQualityElement.getAttributeValue("id").trim();
                dataqualityPluginEle = (Element) this.pluginEleMap.get(dataqualityID);
                if (dataqualityPluginEle == null) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadDataQualityPlugin.NoPluginElement",
                            dataqualityID));
                }
                attributes = new HashMap<String, Boolean>();
                attributes.put("class", true);
                if (!XmlUtil.isLegalAttribute(dataqualityPluginEle, attributes)) {
                    throw new Exception(Messages.getString("DMConfig.LoadDataQualityPlugin.IllegalAttributePlugin"));
                }
                classValue = dataqualityPluginEle.getAttributeValue("class").trim();
                Class<?> dataQualityClass = null;
                try {
                    dataQualityClass = DMPluginUtil.getPluginClass(classValue, dataqualityPluginEle, licenses);
                } catch (Exception e) {
                    String msg = "Loading data quality plugin class '" + classValue + "' error";
                    throw new Exception(msg, e);
                }
                // The class must be a DQTransformer with a public no-arg constructor. Otherwise
                // the cast or newInstance throws into the outer catch.
                DQTransformer transformer = (DQTransformer) dataQualityClass.newInstance();
                inputQueueEle = dataqualityPluginEle.getChild("inputqueue");
                if (inputQueueEle == null) {
                    throw new Exception(Messages.getString("DMConfig.LoadDataQualityPlugin.NoInputQueue"));
                }
                // Queue children here are checked with isValidElement rather than the
                // isLegalElement check used by the other loaders.
                if (!XmlUtil.isValidElement(inputQueueEle)) {
                    throw new Exception(Messages.getString("DMConfig.LoadDataQualityPlugin.InvlidInputQueue"));
                }
                inputQueueRefID = inputQueueEle.getTextTrim();
                DMQueue inputQueue = queues.get(inputQueueRefID);
                if (inputQueue == null) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadDataQualityPlugin.NotExistingQueue",
                            inputQueueRefID, dataqualityID));
                }
                transformer.setInputQueue(inputQueue);

                outputQueueEle = dataqualityPluginEle.getChild("outputqueue");

                if (outputQueueEle == null) {
                    throw new Exception(Messages.getString("DMConfig.LoadDataQualityPlugin.NoOutputQueue"));
                }
                if (!XmlUtil.isValidElement(outputQueueEle)) {
                    throw new Exception(Messages.getString("DMConfig.LoadDataQualityPlugin.InvlidOutputQueue"));
                }
                outQueueRefID = outputQueueEle.getTextTrim();
                DMQueue outputQueue = queues.get(outQueueRefID);
                if (outputQueue == null) {
                    throw new Exception(Messages.getString(
                            "DMConfig.LoadDataQualityPlugin.NotExistingQueue",
                            outQueueRefID, dataqualityID));
                }
                transformer.setOutputQueue(outputQueue);

                // Properties are set before rules are added. A failing rule therefore leaves a
                // transformer with queues and properties that is never registered.
                DMProperty prop = getTransformerProperty(dataQualityElement, dataqualityPluginEle);
                transformer.setProperty(prop);
                ArrayList<DQRule> dataQualityRules = getDataQualityRules(dataQualityElement);
                // getDataQualityRules throws on an empty rule list and never returns null, so this
                // branch always runs.
                if (dataQualityRules != null) {
                    for (int j = 0; j < dataQualityRules.size(); j++) {
                        transformer.addRule(dataQualityRules.get(j));
                    }
                    // The transformer is stored only after all its rules have been added.
                    transformers.put(dataqualityID, transformer);
                }
            }
        } catch (Exception e) {
            // Failures end under the LoadDataQualityPlugin error key, and loadPlugin then records
            // errorCode 6.
            throw new Exception(
                    Messages.getString(
                            "DMConfig.LoadDataQualityPlugin.Error", e.getMessage()), e);
        }
    }

    /**
     * Builds one DQRule per "dqrule" child. Each rule needs a "class", loaded through the wrapper
     * loader with a public no-arg constructor, and a "colindex". At least one rule is required.
     */
    public ArrayList<DQRule> getDataQualityRules(Element dataQualityElement)
            throws Exception {
        DQRule rule;
        List<Element> lookupElementList;
        Element dqRuleElement, lookupElement;
        String colIndex;
        String format;
        // The id may be null. It is used only as an argument of the error messages below.
        String dataQualityElementID = dataQualityElement.getAttributeValue("id");

        ArrayList<DQRule> dqRuleList = new ArrayList<DQRule>();
        List<Element> dqRuleEleList = dataQualityElement.getChildren("dqrule");
        if (dqRuleEleList == null || dqRuleEleList.size() == 0) {
            throw new Exception(Messages.getString(
                    "DMConfig.LoadDataQualityPlugin.NoDQRule",
                    dataQualityElementID));
        }
        for (int i = 0; i < dqRuleEleList.size(); i++) {
            dqRuleElement = dqRuleEleList.get(i);
            Map<String, Boolean> attributes = new HashMap<String, Boolean>();
            attributes.put("class", true);
            attributes.put("colindex", true);
            if (!XmlUtil.isLegalAttribute(dqRuleElement, attributes)) {
                throw new Exception(
                        Messages.getString(
                                "DMConfig.LoadDataQualityPlugin.DQRuleIllegalAttribute"));
            }

            String classValue = dqRuleElement.getAttributeValue("class").trim();
            // A class that cannot be loaded throws here unwrapped, and the caller's catch wraps it
            // with the data-quality error key.
            Class<?> dqClass = DMWrapper.getLoader().loadClass(classValue);
            rule = (DQRule) dqClass.getConstructor().newInstance();
            colIndex = dqRuleElement.getAttributeValue("colindex").trim();
            // format is kept untrimmed and applied only when it is not blank, so an absent or
            // blank format leaves the rule's own default.
            format = dqRuleElement.getAttributeValue("format");
            try {
                // colindex in the config is 1-based and the rule's index is 0-based. For example,
                // colindex "3" gives index 2. A value of 0 becomes -1 and is not rejected.
                int nColIndex = Integer.parseInt(colIndex);
                nColIndex--;
                rule.setColumnIndex(nColIndex);
            } catch (Exception e) {
                throw new Exception(Messages.getString(
                        "DMConfig.LoadDataQualityPlugin.DQRuleNumberError",
                        dataQualityElementID), e);
            }
            if (!StringUtil.isBlank(format)) {
                rule.setFormat(format);
            }
            lookupElementList = dqRuleElement.getChildren("lookup");
            for (int j = 0; j < lookupElementList.size(); j++) {
                lookupElement = lookupElementList.get(j);
                Map<String, Boolean> attribute = new HashMap<String, Boolean>();
                attribute.put("key", true);
                // key is flagged true and value false, so value may be missing.
                attribute.put("value", false);
                if (!XmlUtil.isLegalAttribute(lookupElement, attribute)) {
                    throw new Exception(
                            Messages.getString(
                                    "DMConfig.LoadDataQualityPlugin.DQRuleLookupIllegalAttribute",
                                    dataQualityElementID));
                }
                String key = lookupElement.getAttributeValue("key").trim();
                // key is trimmed, but value is passed as written and may be null.
                String value = lookupElement.getAttributeValue("value");
                rule.putLookupValue(key, value);
            }
            dqRuleList.add(rule);
        }

        return dqRuleList;
    }

    /**
     * A missing "column-meta" child makes getChild return null. The resulting NullPointerException
     * is caught as meaning "no column meta".
     */
    private void loadColumnMeta(DMProperty prop, Element element)
            throws Exception {
        Element columnMetaEle = null;
        List<Element> columnList = null;
        Element columnEle;

        try {
            columnMetaEle = element.getChild("column-meta");
            columnList = columnMetaEle.getChildren("column");
        } catch (Exception e) {
            return; // No ColumnMeta
        }

        // One attribute map serves every column: type and name are flagged true, and the rest
        // false.
        Map<String, Boolean> attributes = new HashMap<String, Boolean>();
        attributes.put("type", true);
        attributes.put("name", true);
        attributes.put("min", false);
        attributes.put("max", false);
        attributes.put("scale", false);
        attributes.put("key", false);
        attributes.put("dbtype", false);
        attributes.put("out", false);
        attributes.put("nullif", false);
        attributes.put("trim", false);
        attributes.put("filternewline", false);
        attributes.put("informat", false);
        attributes.put("outformat", false);
        attributes.put("rule", false);
        attributes.put("desc", false);
        attributes.put("mapping", false);
        // Columns reach addColumnMeta in document order. A failing column stops the loop, with the
        // earlier columns already added to prop.
        for (int i = 0; i < columnList.size(); ++i) {
            columnEle = columnList.get(i);
            if (!XmlUtil.isLegalAttribute(columnEle, attributes)) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }

            int typeID = 0;
            // type is trimmed before matching, so " Number " is read as number and gets id 1.
            String type = columnEle.getAttributeValue("type").trim();
            // Type names are matched without regard to case. Any unknown or misspelled type
            // silently becomes id 10, not an error. Note that "decimal" maps to 5, while "time"
            // and "timestamp" map to 6 and 7.
            if ("text".equalsIgnoreCase(type)) {
                typeID = 0;
            } else if ("number".equalsIgnoreCase(type)) {
                typeID = 1;
            } else if ("date".equalsIgnoreCase(type)) {
                typeID = 2;
            } else if ("datetime".equalsIgnoreCase(type)) {
                typeID = 3;
            } else if ("system".equalsIgnoreCase(type)) {
                typeID = 4;
            } else if ("time".equalsIgnoreCase(type)) {
                typeID = 6;
            } else if ("timestamp".equalsIgnoreCase(type)) {
                typeID = 7;
            } else if ("decimal".equalsIgnoreCase(type)) {
                typeID = 5;
            } else if ("blob".equalsIgnoreCase(type)) {
                typeID = 8;
            } else if ("clob".equalsIgnoreCase(type)) {
                typeID = 9;
            } else if ("float".equalsIgnoreCase(type)) {
                typeID = 13;
            } else if ("double".equalsIgnoreCase(type)) {
                typeID = 12;
            } else {
                typeID = 10;
            }

            String smin = columnEle.getAttributeValue("min");
            String smax = columnEle.getAttributeValue("max");
            String sscale = columnEle.getAttributeValue("scale");

            // Missing min, max and scale default to 0. A value that is present but not a number
            // throws NumberFormatException out of this method.
            if (smin == null) {
                smin = "0";
            }
            if (smax == null) {
                smax = "0";
            }
            if (sscale == null) {
                sscale = "0";
            }

            // For example, min="1", max=" 20 " and no scale give 1, 20 and 0.
            int min = Integer.parseInt(smin.trim());
            int max = Integer.parseInt(smax.trim());
            int scale = Integer.parseInt(sscale.trim());
            String skey = columnEle.getAttributeValue("key");
            if (skey == null) {
                skey = "false";
            }

            // Boolean.parseBoolean gives false for anything other than "true", ignoring case, so a
            // typo reads as false rather than as an error.
            boolean key = Boolean.parseBoolean(skey.trim());
            String name = columnEle.getAttributeValue("name").trim();

            // The constructor takes the type id, min, max, scale, key flag and trimmed name, in
            // that order.
            DMMetaColumn column = new DMMetaColumn(typeID, min, max, scale, key, name);

            // rule and mapping default to empty strings and are trimmed, so the column never holds
            // null for either.
            String rule = columnEle.getAttributeValue("rule");
            if (rule == null) {
                rule = "";
            }
            column.setRule(rule.trim());
            String mapping = columnEle.getAttributeValue("mapping");
            if (mapping == null) {
                mapping = "";
            }
            column.setMapping(mapping.trim());
            String dbType = columnEle.getAttributeValue("dbtype");
            // dbtype is set only when present, and trimmed. Otherwise the column keeps its own
            // default.
            if (dbType != null) {
                column.setDBType(dbType.trim());
            }

            String out = columnEle.getAttributeValue("out");
            // parseBoolean never throws, so these catch blocks only guard the setter calls.
            try {
                if (out != null) {
                    column.setOutputColumn(Boolean.parseBoolean(out.trim()));
                } else {
                    // An absent out attribute makes the column an output column. Only a present
                    // value other than "true" turns it off.
                    column.setOutputColumn(new Boolean(true));
                }
            } catch (Exception e) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }
            // nullif is stored untrimmed, and only when present.
            String nullif = columnEle.getAttributeValue("nullif");
            if (nullif != null) {
                column.setNullif(nullif);
            }

            // "nullable" is not in the allowed attribute map above. A column carrying it may
            // already have been rejected by isLegalAttribute, depending on how that check treats
            // extra attributes.
            String nullable = columnEle.getAttributeValue("nullable");
            try {
                if (nullable != null) {
                    column.setNullable(Boolean.parseBoolean(nullable.trim()));
                } else {
                    // Columns are nullable unless the attribute says otherwise.
                    column.setNullable(true);
                }
            } catch (Exception e) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }

            String trim = columnEle.getAttributeValue("trim");
            try {
                // trim and filternewline are set only when present, so otherwise the column keeps
                // its constructor default. loadColumnMetaSP differs here and sets trim to false
                // explicitly.
                if (trim != null) {
                    column.setTrim(Boolean.parseBoolean(trim.trim()));
                }
            } catch (Exception e) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }

            String filternewline = columnEle.getAttributeValue("filternewline");
            try {
                if (filternewline != null) {
                    column.setFilterNewline(Boolean
                            .parseBoolean(filternewline.trim()));
                }
            } catch (Exception e) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }
            String informat = columnEle.getAttributeValue("informat");
            if (informat != null) {
                // Formats are only right-trimmed, so leading spaces stay part of the format.
                column.setInputFormat(StringUtil.trimRight(informat));
            }
            String outformat = columnEle.getAttributeValue("outformat");
            if (outformat != null) {
                column.setOutputFormat(StringUtil.trimRight(outformat));
            } else {
                // Output format defaults to "" here. loadColumnMetaSP leaves it unset instead.
                column.setOutputFormat("");
            }

            prop.addColumnMeta(column);
        }
    }

    /**
     * The reader's content path comes from the "select" attribute. Column XPaths are stored only
     * for "column" entries that have both a name and a select, and incomplete entries are skipped
     * silently.
     */
    private void loadXmlColumnMeta(DMReader reader, DMProperty prop, Element element) {
        Element xmlColumnMetaEle = element.getChild("xml-meta-input");
        if (xmlColumnMetaEle == null) {
            return;
        }
        // select is passed as written, so a missing attribute gives a null content path.
        String xmlInputRootPath = xmlColumnMetaEle.getAttributeValue("select");
        reader.setMqContentPath(xmlInputRootPath);
        Map<String, String> xmlInputColumnPath = new HashMap<String, String>();
        List<Element> columns = xmlColumnMetaEle.getChildren("column");

        for (Element colElm : columns) {
            String colName = colElm.getAttributeValue("name");
            String colXPath = colElm.getAttributeValue("select");
            if (colName != null && colXPath != null) {
                xmlInputColumnPath.put(colName, colXPath);
            }
        }
        // The map is set even when no column was complete. A reader with an xml-meta-input element
        // therefore always gets a column path map, possibly empty.
        prop.setColumnXPath(xmlInputColumnPath);
    }

    /**
     * Stored-procedure columns require "dbtype". min, max, scale and key are always 0 or false.
     * "in" and "out" default to true, "return" and "trim" to false.
     */
    private void loadColumnMetaSP(DMProperty prop, Element element) throws Exception {
        Element columnMetaEle = null;
        List<Element> columnList = null;
        Element columnEle;

        try {
            columnMetaEle = element.getChild("column-meta");
            columnList = columnMetaEle.getChildren("column");
        } catch (Exception e) {
            return; //No sp ColumnMeta
        }

        // type, dbtype and name are flagged true, and the rest are optional.
        Map<String, Boolean> attributes = new HashMap<String, Boolean>();
        attributes.put("type", true);
        attributes.put("dbtype", true);
        attributes.put("name", true);
        attributes.put("in", false);
        attributes.put("out", false);
        attributes.put("return", false);
        attributes.put("trim", false);
        attributes.put("informat", false);
        attributes.put("outformat", false);
        attributes.put("delimiter", false);
        for (int i = 0; i < columnList.size(); ++i) {
            columnEle = columnList.get(i);
            if (!XmlUtil.isLegalAttribute(columnEle, attributes)) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }

            int typeID = 0;
            // The type table matches loadColumnMeta's, including id 10 for any unknown name.
            String type = columnEle.getAttributeValue("type").trim();
            if ("text".equalsIgnoreCase(type)) {
                typeID = 0;
            } else if ("number".equalsIgnoreCase(type)) {
                typeID = 1;
            } else if ("date".equalsIgnoreCase(type)) {
                typeID = 2;
            } else if ("datetime".equalsIgnoreCase(type)) {
                typeID = 3;
            } else if ("system".equalsIgnoreCase(type)) {
                typeID = 4;
            } else if ("time".equalsIgnoreCase(type)) {
                typeID = 6;
            } else if ("timestamp".equalsIgnoreCase(type)) {
                typeID = 7;
            } else if ("decimal".equalsIgnoreCase(type)) {
                typeID = 5;
            } else if ("blob".equalsIgnoreCase(type)) {
                typeID = 8;
            } else if ("clob".equalsIgnoreCase(type)) {
                typeID = 9;
            } else if ("float".equalsIgnoreCase(type)) {
                typeID = 13;
            } else if ("double".equalsIgnoreCase(type)) {
                typeID = 12;
            } else {
                typeID = 10;
            }

            String name = columnEle.getAttributeValue("name").trim();

            DMMetaColumn column = new DMMetaColumn(typeID, 0, 0, 0, false,
                    name);

            String dbType = columnEle.getAttributeValue("dbtype");
            // The dbtype is stored untrimmed, unlike in loadColumnMeta.
            if (dbType == null || dbType.length() == 0) {
                // The message is prefixed with "DB Type: " to set this failure apart from the
                // generic illegal-attribute error.
                throw new Exception("DB Type: "
                        + Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            } else {
                column.setDBType(dbType);
            }

            String in = columnEle.getAttributeValue("in");
            try {
                if (in != null) {
                    column.setInputColumn(Boolean.parseBoolean(in.trim()));
                } else {
                    // Like out, in defaults to true, while return below defaults to false.
                    column.setInputColumn(new Boolean(true));
                }
            } catch (Exception e) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }

            String out = columnEle.getAttributeValue("out");
            try {
                if (out != null) {
                    column.setOutputColumn(Boolean.parseBoolean(out.trim()));
                } else {
                    column.setOutputColumn(new Boolean(true));
                }
            } catch (Exception e) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }

            String ret = columnEle.getAttributeValue("return");
            try {
                if (ret != null) {
                    column.setReturnColumn(Boolean.parseBoolean(ret.trim()));
                } else {
                    column.setReturnColumn(new Boolean(false));
                }
            } catch (Exception e) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }

            String trim = columnEle.getAttributeValue("trim");
            try {
                if (trim != null) {
                    column.setTrim(Boolean.parseBoolean(trim.trim()));
                } else {
                    column.setTrim(new Boolean(false));
                }
            } catch (Exception e) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }

            String delimiter = columnEle.getAttributeValue("delimiter");
            try {
                if (delimiter != null) {
                    // A present delimiter is trimmed, and a missing one becomes the empty string.
                    column.setDelimiter(delimiter.trim());
                } else {
                    column.setDelimiter("");
                }
            } catch (Exception e) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }

            String informat = columnEle.getAttributeValue("informat");
            if (informat != null) {
                column.setInputFormat(StringUtil.trimRight(informat));
            }
            String outformat = columnEle.getAttributeValue("outformat");
            if (outformat != null) {
                column.setOutputFormat(StringUtil.trimRight(outformat));
            }

            prop.addColumnMeta(column);
        }
    }

    /**
     * Loads the static and dynamic lookup tables referenced by the element.
     *
     * @param transformer
     * @param element
     * @throws Exception
     */
    private void loadLookupTable(DMTransformer transformer, Element element)
            throws Exception {
        Element lookupEle = null;
        List<Element> lookupEleList = null;

        List<Element> lookupList;
        Element eleKV;


        try {
            // lookupref children are read from the transformer element, not the plugin element.
            lookupEleList = element.getChildren("lookupref");
        } catch (Exception e) {
            return;
        }

        if (lookupEleList == null) {
            return;
        }

        for (int i = 0; i < lookupEleList.size(); i++) {
            lookupEle = lookupEleList.get(i);

            String lookuptype = lookupEle.getAttributeValue("type");
            // refname may be null, and is then passed on as the lookup name unchanged.
            String lookuprefname = lookupEle.getAttributeValue("refname");

            // A lookupref without a "type" attribute throws NullPointerException here. Types other
            // than static, meta, dynamic and meta-dynamic are ignored. A repeated refname is
            // passed to the transformer again, and how it merges is up to the transformer.
            if (lookuptype.equals("static") || lookuptype.equals("meta")) {
                // Each lookupref gets a fresh map, so static entries never mix between references.
                Map<String, String> map = new HashMap<String, String>();
                lookupList = lookupEle.getChildren("lookup");

                if (lookupList != null) {
                    for (int n = 0; n < lookupList.size(); n++) {
                        eleKV = lookupList.get(n);
                        String key = eleKV.getAttributeValue("key");
                        String value = eleKV.getAttributeValue("value");
                        // For example, lookup key="M" value="Male" maps "M" to "Male". A repeated
                        // key keeps the last value, and a missing attribute gives a null key or
                        // value.
                        map.put(key, value);

                    }
                }
                transformer.putLookupMap(lookuprefname, map);
            } else if (lookuptype.equals("dynamic") || lookuptype.equals("meta-dynamic")) {
                Map<String, String> map = new HashMap<String, String>();
                List<Element> propList = lookupEle.getChildren("prop");

                if (propList != null) {
                    for (int n = 0; n < propList.size(); n++) {
                        eleKV = propList.get(n);
                        String name = eleKV.getAttributeValue("name");
                        String value = eleKV.getAttributeValue("value");
                        // Dynamic lookups store prop name and value pairs rather than key and
                        // value, untrimmed and possibly null.
                        map.put(name, value);

                    }
                }

                transformer.putLookupDynamicMap(lookuprefname, map);
            }
        }

    }


    /**
     * Reads the column-meta-input children of the transformer element into prop. For each column,
     * min is 0, key, groupby and normalize default to false, and scale defaults to 0 when absent.
     */
    private void loadColumnMetaInput(DMProperty prop, Element element) throws Exception {
        Element columnMetaEle = null;
        List<Element> columnMetaEles = null;
        List<Element> columnList = null;
        Element columnEle;

        try {
            columnMetaEles = element.getChildren("column-meta-input");
        } catch (Exception e) {
            return; //No ColumnMeta
        }

        // Each "column-meta-input" element is a separate input whose name is stored by position.
        // With exactly one element, its columns go to column-meta slot 0 instead of the input
        // list.
        for (int nele = 0; nele < columnMetaEles.size(); nele++) {
            try {
                columnMetaEle = columnMetaEles.get(nele);
                columnList = columnMetaEle.getChildren("column");
            } catch (Exception e) {
                return;
            }

            String metaname = columnMetaEle.getAttributeValue("name");
            if (metaname == null) {
                metaname = "";
            }
            // For example, inputs named "left" and "right" set input names 0 and 1. An unnamed
            // input gets an empty name.
            prop.setColumnMetaInputName(nele, metaname.trim());

            Map<String, Boolean> attributes = new HashMap<String, Boolean>();
            attributes.put("type", true);
            attributes.put("name", true);
            // "max" is required here and parsed without a default. Unknown types map to 11 here,
            // not to 10 as in loadColumnMeta, and "datetime" is not recognized in this list.
            attributes.put("max", true);
            // Only type, name and max are flagged true here; scale is flagged false.
            attributes.put("scale", false);

            for (int i = 0; i < columnList.size(); ++i) {
                columnEle = columnList.get(i);
                if (!XmlUtil.isLegalAttribute(columnEle, attributes)) {
                    throw new Exception(Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
                }

                int typeID = 0;
                String type = columnEle.getAttributeValue("type").trim();
                if ("text".equalsIgnoreCase(type)) {
                    typeID = 0;
                } else if ("number".equalsIgnoreCase(type)) {
                    typeID = 1;
                } else if ("date".equalsIgnoreCase(type)) {
                    typeID = 2;
                } else if ("system".equalsIgnoreCase(type)) {
                    typeID = 4;
                } else if ("time".equalsIgnoreCase(type)) {
                    typeID = 6;
                } else if ("timestamp".equalsIgnoreCase(type)) {
                    typeID = 7;
                } else if ("decimal".equalsIgnoreCase(type)) {
                    typeID = 5;
                } else if ("blob".equalsIgnoreCase(type)) {
                    typeID = 8;
                } else if ("clob".equalsIgnoreCase(type)) {
                    typeID = 9;
                } else if ("float".equalsIgnoreCase(type)) {
                    typeID = 13;
                } else if ("double".equalsIgnoreCase(type)) {
                    typeID = 12;
                } else {
                    typeID = 11;
                }

                int min = 0;
                int max = Integer.parseInt(columnEle.getAttributeValue("max").trim());
                int scale = 0;
                String scale_str = columnEle.getAttributeValue("scale");
                if (scale_str != null) {
                    // A present scale must be a number, or NumberFormatException leaves this
                    // method.
                    scale = Integer.parseInt(scale_str.trim());
                }
                String name = columnEle.getAttributeValue("name").trim();
                String skey = columnEle.getAttributeValue("key");
                String sgroupby = columnEle.getAttributeValue("groupby");
                String snormalize = columnEle.getAttributeValue("normalize");
                // mapping defaults to an empty string but, unlike in loadColumnMeta, is not
                // trimmed.
                String mapping = columnEle.getAttributeValue("mapping");

                if (mapping == null) {
                    mapping = "";
                }
                if (skey != null) {
                    skey = skey.trim();
                }
                boolean key = false;
                if (skey != null) {
                    key = Boolean.parseBoolean(skey);
                }
                boolean groupby = false;
                if (sgroupby != null) {
                    sgroupby = sgroupby.trim();
                    groupby = Boolean.parseBoolean(sgroupby);
                }
                boolean normalize = false;
                if (snormalize != null) {
                    snormalize = snormalize.trim();
                    normalize = Boolean.parseBoolean(snormalize);
                }
                DMMetaColumn column = new DMMetaColumn(typeID, min, max, scale, key, name);
                column.setGroupBy(groupby);
                column.setNormalize(normalize);
                column.setMapping(mapping);
                // The single-element check uses the count of column-meta-input elements, not of
                // columns. Adding a second input element changes where every column is stored.
                if (columnMetaEles.size() == 1) {
                    // For example, one input with three columns puts all three in column-meta slot
                    // 0, while two inputs put their columns in input lists 0 and 1.
                    prop.addColumnMeta(0, column);
                } else {
                    prop.addColumnMetaInput(nele, column);
                }
            }
        }
    }

    /**
     * Output columns always go to column-meta slot 1. "type" is optional, and a missing type falls
     * to the unknown id 11. "rule" and "desc" are stored as-is, possibly null.
     */
    private void loadColumnMetaOutput(DMProperty prop, Element element)
            throws Exception {
        Element columnMetaEle = null;
        List<Element> columnList = null;
        Element columnEle;

        try {
            columnMetaEle = element.getChild("column-meta-output");
            columnList = columnMetaEle.getChildren("column");
        } catch (Exception e) {
            return; // No ColumnMeta
        }

        Map<String, Boolean> attributes = new HashMap<String, Boolean>();
        // Only name is flagged true; type, rule, desc and mapping are optional.
        attributes.put("type", false);
        attributes.put("name", true);
        attributes.put("rule", false);
        attributes.put("desc", false);
        attributes.put("mapping", false);
        for (int i = 0; i < columnList.size(); ++i) {
            columnEle = columnList.get(i);
            if (!XmlUtil.isLegalAttribute(columnEle, attributes)) {
                throw new Exception(
                        Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
            }

            int typeID = 0;
            String type = "";
            if (columnEle.getAttributeValue("type") != null) {
                type = columnEle.getAttributeValue("type").trim();
            }
            if ("text".equalsIgnoreCase(type)) {
                typeID = 0;
            } else if ("number".equalsIgnoreCase(type)) {
                typeID = 1;
            } else if ("date".equalsIgnoreCase(type)) {
                typeID = 2;
            } else if ("system".equalsIgnoreCase(type)) {
                typeID = 4;
            } else if ("time".equalsIgnoreCase(type)) {
                typeID = 6;
            } else if ("timestamp".equalsIgnoreCase(type)) {
                typeID = 7;
            } else if ("decimal".equalsIgnoreCase(type)) {
                typeID = 5;
            } else if ("blob".equalsIgnoreCase(type)) {
                typeID = 8;
            } else if ("clob".equalsIgnoreCase(type)) {
                typeID = 9;
            } else if ("float".equalsIgnoreCase(type)) {
                typeID = 13;
            } else if ("double".equalsIgnoreCase(type)) {
                typeID = 12;
            } else {
                typeID = 11;
            }
            int min = 0;
            int max = 0;
            if (columnEle.getAttributeValue("max") != null) {
                // max defaults to 0 when absent, and a present value must be a number.
                max = Integer.parseInt(columnEle.getAttributeValue("max").trim());
            }
            int scale = 0;

            String scale_str = columnEle.getAttributeValue("scale");
            if (scale_str != null) {
                scale = Integer.parseInt(scale_str.trim());
            }
            String name = columnEle.getAttributeValue("name").trim();

            DMMetaColumn column = new DMMetaColumn(typeID, min, max, scale, false, name);
            String rule = columnEle.getAttributeValue("rule");

            column.setRule(rule);

            String mapping = columnEle.getAttributeValue("mapping");
            if (mapping == null) {
                mapping = "";
            }
            // mapping defaults to an empty string and is not trimmed.
            column.setMapping(mapping);
            String desc = columnEle.getAttributeValue("desc");
            column.setDesc(desc);
            // normalize, sequence, source and groupby are read even though they are not in the
            // allowed attribute map above. Whether they get here depends on how isLegalAttribute
            // treats extra attributes.
            String snormalize = columnEle.getAttributeValue("normalize");
            String ssequence = columnEle.getAttributeValue("sequence");
            // source stays null when absent and is passed to setSource as it is.
            String source = columnEle.getAttributeValue("source");
            String sgroupby = columnEle.getAttributeValue("groupby");

            boolean normalize = false;
            if (snormalize != null) {
                snormalize = snormalize.trim();
                normalize = Boolean.parseBoolean(snormalize);
            }
            boolean sequence = false;
            if (ssequence != null) {
                ssequence = ssequence.trim();
                sequence = Boolean.parseBoolean(ssequence);
            }
            boolean groupby = false;
            if (sgroupby != null) {
                sgroupby = sgroupby.trim();
                groupby = Boolean.parseBoolean(sgroupby);
            }
            //input format
            String informat = columnEle.getAttributeValue("informat");
            if (informat != null) {
                // Only informat is read. Output columns get no output format here.
                column.setInputFormat(StringUtil.trimRight(informat));
            }

            // The flags are applied after the input format. Each is false unless its attribute is
            // "true", ignoring case.
            column.setNormalize(normalize);
            column.setSequence(sequence);
            column.setSource(source);
            column.setGroupBy(groupby);
            prop.addColumnMeta(1, column);
        }
    }

    /**
     * Loads the mapping-rule elements into column mappings.
     *
     * @param prop
     * @param element
     * @throws Exception
     */
    private void loadMappingRule(DMProperty prop, Element element)
            throws Exception {
        Element mappingRuleEle = null;
        List<Element> mappingRuleEles = null;
        List<Element> mappingList = null;
        Element mappingEle;

        try {
            mappingRuleEles = element.getChildren("mapping-rule");
        } catch (Exception e) {
            return; //No mapping rule
        }

        // Each "mapping-rule" element's position is the mapping set index passed to
        // addColumnMapping. Every "mapping" child must have an "id" and an "input".
        for (int nele = 0; nele < mappingRuleEles.size(); nele++) {
            try {
                mappingRuleEle = mappingRuleEles.get(nele);
                mappingList = mappingRuleEle.getChildren("mapping");
            } catch (Exception e) {
                return;
            }
            Map<String, Boolean> attributes = new HashMap<String, Boolean>();
            attributes.put("id", true);
            attributes.put("input", true);
            for (int i = 0; i < mappingList.size(); ++i) {
                mappingEle = mappingList.get(i);
                if (!XmlUtil.isLegalAttribute(mappingEle, attributes)) {
                    throw new Exception(Messages.getString("DMConfig.ColumnMeta.IllegalAttribute"));
                }
                String sid = mappingEle.getAttributeValue("id").trim();
                String sinput = mappingEle.getAttributeValue("input").trim();
                // For example, <mapping id="a" input="b"/> inside the second mapping-rule calls
                // addColumnMapping(1, new DMMapping("a", "b")), with both values trimmed.
                DMMapping mapping = new DMMapping(sid, sinput);
                prop.addColumnMapping(nele, mapping);
            }
        }
    }

    /**
     * Assembles the reader's property object. The reader must already be built, because its data
     * source type seeds the props and its content path is set from the XML meta.
     */
    protected DMProperty getReaderProperty(DMReader reader, Element readerElement, Element readerPluginEle) throws Exception {
        DMProperty prop = new DMProperty();
        // The reader's own data source type is set first, so a "datasource_type" prop in the
        // config can override it.
        if (reader.getDataSourceType() != null) {
            prop.setProperty("datasource_type", reader.getDataSourceType());
        }
        // Reader-element props are loaded before plugin-element props. When a name is repeated,
        // the plugin element's value is the one that remains, if setProperty replaces.
        loadProperty(prop, readerElement);
        loadProperty(prop, readerPluginEle);
        // Parameters and parameter tables come only from the plugin element, and column meta only
        // from the reader element.
        loadParameter(prop, readerPluginEle);
        loadParameterTable(prop, readerPluginEle);
        loadColumnMeta(prop, readerElement);
        // The reader overload of loadXmlColumnMeta is chosen by the static type DMReader.
        loadXmlColumnMeta(reader, prop, readerPluginEle);
        return prop;
    }

    /**
     * Follows the reader's order for props, then adds the loadSapParameter groups from the plugin
     * element. Writers get no datasource_type seed and no plain param or paramtable entries.
     */
    protected DMProperty getWriterProperty(DMWriter writer, Element writerElement, Element writerPluginEle)
            throws Exception {
        DMProperty prop = new DMProperty();
        loadProperty(prop, writerElement);
        loadProperty(prop, writerPluginEle);
        loadSapParameter(prop, writerPluginEle);

        loadColumnMeta(prop, writerElement);
        loadXmlColumnMeta(writer, prop, writerPluginEle);
        return prop;
    }

    /**
     * The element text becomes the output template, trimmed and with internal whitespace collapsed
     * by getTextNormalize. select and id may be null and are passed unchanged.
     */
    private void loadXmlColumnMeta(DMWriter writer, DMProperty prop, Element elem) {
        Element outputEle = elem.getChild("xml-meta-output");
        if (outputEle == null) {
            return;
        }
        String mqOutputRootPath = outputEle.getAttributeValue("select");
        String mqOutputTemplate = outputEle.getTextNormalize();
        String mqOutQueueId = outputEle.getAttributeValue("id");
        writer.setMqContentPath(mqOutputRootPath);
        writer.setMqContentTemplate(mqOutputTemplate);
        writer.setMqOutQueueId(mqOutQueueId);
    }

    /**
     * Used for ordinary transformers, joiners, CDC and data-quality plugins. Props come from both
     * elements, while the four column sections come only from the transformer element.
     */
    private DMProperty getTransformerProperty(Element transformerElement,
                                              Element transformerPluginEle) throws Exception {
        DMProperty prop = new DMProperty();
        loadProperty(prop, transformerElement);
        loadProperty(prop, transformerPluginEle);
        loadColumnMeta(prop, transformerElement);
        loadColumnMetaInput(prop, transformerElement);
        loadColumnMetaOutput(prop, transformerElement);
        loadMappingRule(prop, transformerElement);
        return prop;
    }

    /**
     * Used only for the stored-procedure class. Column meta comes from the transformer element
     * through loadColumnMetaSP.
     */
    private DMProperty getTransformerSPProperty(Element transformerElement
            , Element transformerPluginEle) throws Exception {
        DMProperty prop = new DMProperty();
        loadProperty(prop, transformerElement);
        loadProperty(prop, transformerPluginEle);
        loadColumnMetaSP(prop, transformerElement);
        return prop;
    }

    /**
     * The null guard replaces only the local reference. Anything loaded into a new DMProperty is
     * lost, so callers must pass a real prop.
     */
    private void loadSapParameter(DMProperty prop, Element element) throws Exception {
        if (prop == null) {
            prop = new DMProperty();
        }

        // The four groups are read in this order, each appending to its own list on prop, so
        // tables appear in document order within each list.
        loadSapParameterImport(prop, element);
        loadSapParameterExport(prop, element);
        loadSapParameterTableImport(prop, element);
        loadSapParameterTableExport(prop, element);
    }

    /**
     * For each sapimport child, its first paramtable becomes one parameter table appended to
     * prop's import list. The cols of that table's first row become its parameters, each with a
     * name, a type and a value.
     */
    private void loadSapParameterImport(DMProperty prop, Element element) throws Exception {
        Element ele, eleParamTable, eleRow;
        List<Element> eleColList;
        Element eleCol;

        List<Element> propertyEleList = element.getChildren("sapimport");
        if (propertyEleList == null) {
            return;
        }
        for (int idx = 0; idx < propertyEleList.size(); idx++) {
            ele = propertyEleList.get(idx);
            String name = ele.getAttributeValue("name");
            if (name == null) {
                name = "";
            } else {
                name = name.trim();
            }
            eleParamTable = ele.getChild("paramtable");
            if (eleParamTable != null) {
                String ptName = eleParamTable.getAttributeValue("name");
                String ptType = eleParamTable.getAttributeValue("type");
                String ptUseDS = eleParamTable.getAttributeValue("usedatastore");
                String ptDSName = eleParamTable.getAttributeValue("datastorename");

                if (ptName == null) {
                    ptName = "";
                } else {
                    ptName = ptName.trim();
                }
                if (ptType == null) {
                    ptType = "";
                } else {
                    ptType = ptType.trim();
                }
                if (ptDSName == null) {
                    ptDSName = "";
                } else {
                    ptDSName = ptDSName.trim();
                }

                // bUseDS is computed but not passed on. Only the datastore name reaches the table.
                boolean bUseDS = false;
                if (ptUseDS != null && ptUseDS.equalsIgnoreCase("true")) {
                    bUseDS = true;
                }
                SapFunctionParamTable pt = new SapFunctionParamTable(ptName, ptType);
                pt.setDataStore(ptDSName);
                // The table is appended before its columns are read, so a table with no row still
                // appears, with no parameters.
                prop.getSapImport().add(pt);

                eleRow = eleParamTable.getChild("row");
                if (eleRow != null) {
                    eleColList = eleRow.getChildren("col");
                    for (int i = 0; i < eleColList.size(); i++) {
                        eleCol = eleColList.get(i);
                        String colname = eleCol.getAttributeValue("name");
                        String colvalue = eleCol.getAttributeValue("value");
                        String coltype = eleCol.getAttributeValue("type");
                        if (colvalue == null) {
                            colvalue = "";
                        }
                        // A missing or empty type becomes "TEXT" and a missing value becomes "".
                        // For example, <col name="X" value="1"/> gives parameter X of type TEXT
                        // with value "1".
                        if (coltype == null || coltype.equals("")) {
                            coltype = "TEXT";
                        }
                        SapFunctionParameter param = new SapFunctionParameter(colname, coltype);
                        param.setValue(colvalue);
                        pt.addParameter(param);
                    }
                    // A table whose only column has the same name as the table, ignoring case, is
                    // flagged as a single value.
                    if (pt.params.size() == 1) {
                        String cname = pt.params.get(0).name;
                        if (cname.equalsIgnoreCase(ptName)) {
                            pt.bSingle = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Export tables describe only a header. Each col of the first header child becomes a parameter
     * with a name and a type, and no value.
     */
    private void loadSapParameterExport(DMProperty prop, Element element) throws Exception {
        Element ele, eleParamTable, eleHeader;
        List<Element> eleColList;
        Element eleCol;

        List<Element> propertyEleList = element.getChildren("sapexport");
        if (propertyEleList == null) {
            return;
        }
        for (int idx = 0; idx < propertyEleList.size(); idx++) {
            ele = propertyEleList.get(idx);
            String name = ele.getAttributeValue("name");
            if (name == null) {
                name = "";
            } else {
                name = name.trim();
            }
            eleParamTable = ele.getChild("paramtable");
            if (eleParamTable != null) {
                String ptName = eleParamTable.getAttributeValue("name");
                String ptType = eleParamTable.getAttributeValue("type");

                if (ptName == null) {
                    ptName = "";
                } else {
                    ptName = ptName.trim();
                }
                if (ptType == null) {
                    ptType = "";
                } else {
                    ptType = ptType.trim();
                }

                SapFunctionParamTable pt = new SapFunctionParamTable(ptName, ptType);
                prop.getSapExport().add(pt);

                eleHeader = eleParamTable.getChild("header");
                if (eleHeader != null) {
                    eleColList = eleHeader.getChildren("col");
                    for (int i = 0; i < eleColList.size(); i++) {
                        eleCol = eleColList.get(i);
                        String colname = eleCol.getAttributeValue("name");
                        String coltype = eleCol.getAttributeValue("type");
                        if (coltype == null || coltype.equals("")) {
                            coltype = "TEXT";
                        }
                        SapFunctionParameter param = new SapFunctionParameter(colname, coltype);
                        pt.addParameter(param);
                    }
                    if (pt.params.size() == 1) {
                        String cname = pt.params.get(0).name;
                        // For example, a table named "QTY" whose only header column is "qty" is
                        // flagged single.
                        if (cname.equalsIgnoreCase(ptName)) {
                            pt.bSingle = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike loadSapParameterImport, every row of the paramtable is read, and header cols
     * contribute only their names.
     */
    private void loadSapParameterTableImport(DMProperty prop, Element element) throws Exception {
        Element ele, eleParamTable, eleRow, eleHeader, eleCol;
        List<Element> eleColList, eleRowList;

        List<Element> propertyEleList = element.getChildren("saptableimport");
        if (propertyEleList == null) {
            return;
        }
        for (int idx = 0; idx < propertyEleList.size(); idx++) {
            ele = propertyEleList.get(idx);
            String name = ele.getAttributeValue("name");
            if (name == null) {
                name = "";
            } else {
                name = name.trim();
            }
            eleParamTable = ele.getChild("paramtable");
            if (eleParamTable != null) {
                String ptName = eleParamTable.getAttributeValue("name");
                String ptType = eleParamTable.getAttributeValue("type");
                String ptUseDS = eleParamTable.getAttributeValue("usedatastore");
                String ptDSName = eleParamTable.getAttributeValue("datastorename");
                if (ptName == null) {
                    ptName = "";
                } else {
                    ptName = ptName.trim();
                }
                if (ptType == null) {
                    ptType = "";
                } else {
                    ptType = ptType.trim();
                }
                if (ptDSName == null) {
                    ptDSName = "";
                } else {
                    ptDSName = ptDSName.trim();
                }

                boolean bUseDS = false;
                if (ptUseDS != null && ptUseDS.equalsIgnoreCase("true")) {
                    bUseDS = true;
                }
                // The table is built from its name, given the trimmed datastore name, and appended
                // to prop's table import list before its headers and rows are read.
                SapFunctionTable pt = new SapFunctionTable(ptName);
                pt.setDataStore(ptDSName);
                prop.getSapTableImport().add(pt);
                eleHeader = eleParamTable.getChild("header");
                if (eleHeader != null) {
                    eleColList = eleHeader.getChildren("col");
                    if (eleColList != null) {
                        for (int hc = 0; hc < eleColList.size(); hc++) {
                            eleCol = eleColList.get(hc);
                            String colname = eleCol.getAttributeValue("name");
                            String coltype = eleCol.getAttributeValue("type");
                            if (coltype == null || coltype.equals("")) {
                                coltype = "TEXT";
                            }
                            pt.addHeader(colname);
                        }
                    }
                }
                eleRowList = eleParamTable.getChildren("row");
                if (eleRowList != null) {
                    for (int row = 0; row < eleRowList.size(); row++) {
                        eleRow = eleRowList.get(row);
                        eleColList = eleRow.getChildren("col");
                        // A row is opened before its columns are added, so addParameter is
                        // expected to attach each parameter to the latest row.
                        pt.addRow();
                        for (int i = 0; i < eleColList.size(); i++) {
                            eleCol = eleColList.get(i);
                            String colname = eleCol.getAttributeValue("name");
                            String colvalue = eleCol.getAttributeValue("value");
                            String coltype = eleCol.getAttributeValue("type");
                            if (colvalue == null) {
                                colvalue = "";
                            }
                            if (coltype == null || coltype.equals("")) {
                                coltype = "TEXT";
                            }
                            SapFunctionParameter param = new SapFunctionParameter(colname, coltype);
                            param.setValue(colvalue);
                            pt.addParameter(param);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads only the header names of each table. Rows are not read for table exports.
     */
    private void loadSapParameterTableExport(DMProperty prop, Element element) throws Exception {
        Element ele, eleParamTable, eleHeader;
        List<Element> eleColList;
        Element eleCol;

        List<Element> propertyEleList = element.getChildren("saptableexport");
        if (propertyEleList == null) {
            return;
        }
        for (int idx = 0; idx < propertyEleList.size(); idx++) {
            ele = propertyEleList.get(idx);
            String name = ele.getAttributeValue("name");
            if (name == null) {
                name = "";
            } else {
                name = name.trim();
            }
            eleParamTable = ele.getChild("paramtable");
            if (eleParamTable != null) {
                String ptName = eleParamTable.getAttributeValue("name");
                String ptType = eleParamTable.getAttributeValue("type");
                if (ptName == null) {
                    ptName = "";
                } else {
                    ptName = ptName.trim();
                }
                if (ptType == null) {
                    ptType = "";
                } else {
                    ptType = ptType.trim();
                }

                SapFunctionTable pt = new SapFunctionTable(ptName);
                prop.getSapTableExport().add(pt);

                eleHeader = eleParamTable.getChild("header");
                if (eleHeader != null) {
                    eleColList = eleHeader.getChildren("col");
                    for (int i = 0; i < eleColList.size(); i++) {
                        eleCol = eleColList.get(i);
                        String colname = eleCol.getAttributeValue("name");
                        String coltype = eleCol.getAttributeValue("type");
                        if (coltype == null || coltype.equals("")) {
                            coltype = "TEXT";
                        }
                        pt.addHeader(colname);
                    }
                }
            }
        }
    }

    /**
     * Each param child of the element becomes one setParameter call, in document order. Its name
     * is required and trimmed, and a repeated name is set again.
     */
    private void loadParameter(DMProperty prop, Element element) throws Exception {
        if (prop == null) {
            prop = new DMProperty();
        }

        List<Element> propertyEleList = element.getChildren("param");
        if (propertyEleList == null) {
            return;
        }
        Element propertyEle;
        for (int idx = 0; idx < propertyEleList.size(); idx++) {
            propertyEle = propertyEleList.get(idx);
            HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
            attributes.put("name", true);
            if (!XmlUtil.isLegalAttribute(propertyEle, attributes)) {
                throw new Exception(Messages.getString("DMConfig.Property.IllegalAttribute"));
            }
            String parameterKey = propertyEle.getAttributeValue("name").trim();
            String parameterValue = "";
            try {
                // A missing "value" throws NullPointerException here, and it is caught, so the
                // parameter is stored as "".
                parameterValue = propertyEle.getAttributeValue("value").trim();
            } catch (Exception e) {
            }
            prop.setParameter(parameterKey, parameterValue);
        }
    }

    /**
     * Each paramtable child becomes a DMParameterTable, with header names from its first header
     * child and one DMParameterTableRow per row child. The table is then appended to prop's
     * parameter table list.
     */
    private void loadParameterTable(DMProperty prop, Element element) throws Exception {
        if (prop == null) {
            prop = new DMProperty();
        }
        List<Element> rows, cols, paramtableEleList;
        Element paramtableEle, row, col, header;
        paramtableEleList = element.getChildren("paramtable");
        if (paramtableEleList == null) {
            return;
        }
        List<DMParameterTable> paramTableList = prop.getParameterTableList();
        for (int idx = 0; idx < paramtableEleList.size(); idx++) {
            paramtableEle = paramtableEleList.get(idx);
            HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
            attributes.put("name", true);
            attributes.put("type", true);
            // All four attributes are required, yet usedatastore and datastorename are passed
            // untrimmed, while name and type are trimmed.
            attributes.put("usedatastore", true);
            attributes.put("datastorename", true);
            if (!XmlUtil.isLegalAttribute(paramtableEle, attributes)) {
                throw new Exception(Messages.getString("DMConfig.Property.IllegalAttribute"));
            }
            String ptableName = paramtableEle.getAttributeValue("name").trim();
            String ptableType = paramtableEle.getAttributeValue("type").trim();
            String ptableUseDS = paramtableEle.getAttributeValue("usedatastore");
            String ptableDSName = paramtableEle.getAttributeValue("datastorename");

            // usedatastore is passed on as the raw string.
            DMParameterTable pt = new DMParameterTable(ptableName, ptableType, ptableUseDS, ptableDSName);

            header = paramtableEle.getChild("header");
            if (header != null) {
                cols = header.getChildren("col");
                String name;
                for (int nc = 0; nc < cols.size(); nc++) {
                    col = cols.get(nc);
                    name = col.getAttributeValue("name");
                    pt.addHeader(name);
                }
            }
            rows = paramtableEle.getChildren("row");
            for (int nr = 0; nr < rows.size(); nr++) {
                row = rows.get(nr);
                cols = row.getChildren("col");
                DMParameterTableRow ptr = new DMParameterTableRow();
                for (int nc = 0; nc < cols.size(); nc++) {
                    col = cols.get(nc);
                    String id = col.getAttributeValue("id");
                    String name = col.getAttributeValue("name");
                    String value = col.getAttributeValue("value");
                    // Column id, name and value are passed untrimmed and may be null. For example,
                    // a row holding <col id="1" name="a" value="x"/> becomes one row with the
                    // column ("1", "a", "x").
                    ptr.addColumn(id, name, value);
                }
                pt.addRow(ptr);
            }
            // The table is added to the list held by prop, so getParameterTableList must return
            // that live list for this to take effect.
            paramTableList.add(pt);
        }
    }

    /**
     * Reads every prop child of the element into prop, in document order. The name is required and
     * trimmed, and a repeated name is set again with the later value.
     */
    private void loadProperty(DMProperty prop, Element element) throws Exception {
        if (prop == null) {
            prop = new DMProperty();
        }
        List<Element> propertyEleList = element.getChildren("prop");
        if (propertyEleList == null) {
            return;
        }
        Element propertyEle;
        for (int idx = 0; idx < propertyEleList.size(); idx++) {
            propertyEle = propertyEleList.get(idx);
            HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
            attributes.put("name", true);
            if (!XmlUtil.isLegalAttribute(propertyEle, attributes)) {
                throw new Exception(Messages.getString(
                        "DMConfig.Property.IllegalAttribute"));
            }
            String propertyKey = propertyEle.getAttributeValue("name").trim();
            String propertyValue = "";
            try {
                // A missing "value" is caught as a NullPointerException, so the property becomes
                // "".
                propertyValue = propertyEle.getAttributeValue("value").trim();
            } catch (Exception e) {
            }
            prop.setProperty(propertyKey, propertyValue);
        }
    }

    /**
     * Gives each SQL executor its map key as UID and calls initialize. Executors are visited in
     * HashMap order, which need not follow the config order. This must run after loadPlugin,
     * because before that the map is empty and nothing happens.
     */
    public void initializeSQLExecutorPlugin() throws DMReaderException {
        Boolean bSimple = (Boolean) DMContext.get("SIMPLE");
        if (bSimple == null) {
            bSimple = false;
        }
        if (!bSimple) {
            log.message(Messages.getString("DMConfig.Init.ExecutorPlugin"));
        }

        try {
            // The local map shadows the field, but it is the same instance. Putting each entry
            // back under its existing key does not change the map's structure while it is being
            // iterated.
            HashMap<String, DMReader> sqlexecutors = getSQLExecutors();
            Set<Map.Entry<String, DMReader>> set = sqlexecutors.entrySet();
            Iterator<Map.Entry<String, DMReader>> item = set.iterator();
            while (item.hasNext()) {
                Map.Entry<String, DMReader> entry = item.next();
                String id = entry.getKey();
                DMReader reader = entry.getValue();
                // The UID is the config id, the same key the executor is stored under.
                reader.setUID(id);
                String pluginName = reader.getName();
                try {
                    if (!bSimple) {
                        log.message(Messages.getString(
                                "DMConfig.Init.ExecutorPlugin.Type", reader
                                        .getClass().getSimpleName(), pluginName));
                    }
                    // The first plugin that fails initialization stops the loop. Plugins before it
                    // stay initialized, and the ones after it are never initialized.
                    reader.initialize();
                } catch (DMReaderException e1) {
                    log.error(Messages.getString(
                            "DMConfig.Init.ExecutorPlugin.Type.Error", reader
                                    .getClass().getSimpleName(), pluginName));

                    // Only DMReaderException is caught and rethrown for wrapping below. A runtime
                    // exception from initialize passes through unwrapped.
                    throw e1;
                }
                sqlexecutors.put(id, reader);
            }

            // This passes the readers map back unchanged. The executors are not affected by it.
            setReaders(readers);
        } catch (DMReaderException e) {
            throw new DMReaderException(
                    Messages.getString("DMConfig.Init.ExecutorPlugin.Error",
                            e.getMessage()), e);
        }
    }

    /**
     * Initializes ordinary readers the same way as the executors, in HashMap order. It stops at
     * the first DMReaderException after logging the failing reader's name.
     */
    public void initializeReaderPlugin() throws DMReaderException {
        Boolean bSimple = (Boolean) DMContext.get("SIMPLE");
        if (bSimple == null) {
            bSimple = false;
        }
        if (!bSimple) {
            log.message(Messages.getString("DMConfig.Init.ReaderPlugin"));
        }

        try {
            HashMap<String, DMReader> readers = getReaders();
            Set<Map.Entry<String, DMReader>> set = readers.entrySet();
            Iterator<Map.Entry<String, DMReader>> item = set.iterator();
            while (item.hasNext()) {
                Map.Entry<String, DMReader> entry = item.next();
                String id = entry.getKey();
                DMReader reader = entry.getValue();
                reader.setUID(id);
                String pluginName = reader.getName();
                try {
                    if (!bSimple) {
                        log.message("Initialize reader plug-in [" + pluginName
                                + "]");
                    }
                    reader.initialize();
                } catch (DMReaderException e1) {
                    log.error("Initialize reader plug-in error at ["
                            + pluginName + "]");

                    throw e1;
                }
                readers.put(id, reader);
            }

            setReaders(readers);
        } catch (DMReaderException e) {
            throw new DMReaderException(
                    Messages.getString("DMConfig.Init.ReaderPlugin.Error",
                            e.getMessage()), e);
        }
    }

    /**
     * Covers ordinary, CDC and data-quality transformers, which share the transformers map.
     * Joiners and stored procedures have their own methods.
     */
    public void initializeTransformerPlugin() throws DMTransformerException {
        Boolean bSimple = (Boolean) DMContext.get("SIMPLE");
        if (bSimple == null) {
            bSimple = false;
        }
        if (!bSimple) {
            log.message(Messages.getString("DMConfig.Init.TransformerPlugin"));
        }

        try {
            HashMap<String, DMTransformer> transformers = getTransformers();
            Set<Map.Entry<String, DMTransformer>> set = transformers.entrySet();
            Iterator<Map.Entry<String, DMTransformer>> item = set.iterator();
            while (item.hasNext()) {
                Map.Entry<String, DMTransformer> entry = item.next();
                String id = entry.getKey();
                DMTransformer transformer = entry.getValue();
				transformer.setUID(id);
                String pluginName = transformer.getName();
                try {
                    if (!bSimple) {
                        log.message("Initialize transformer plug-in ["
                                + pluginName + "]");
                    }
                    transformer.initialize();
                } catch (DMTransformerException e1) {
                    log.error("Initialize transformer plug-in error at ["
                            + pluginName + "]");
                    throw e1;
                }
                transformers.put(id, transformer);
            }
            setTransformers(transformers);
        } catch (DMTransformerException e) {
            throw new DMTransformerException(
                    Messages.getString(
                            "DMConfig.Init.TransformerPlugin.Error",
                            e.getMessage()), e);
        }
    }

    /**
     * Joiners are initialized like transformers, and the start and error messages reuse the
     * transformer message keys.
     */
    public void initializeJoinerPlugin() throws DMTransformerException {
        Boolean bSimple = (Boolean) DMContext.get("SIMPLE");
        if (bSimple == null) {
            bSimple = false;
        }
        if (!bSimple) {
            log.message(Messages.getString("DMConfig.Init.TransformerPlugin"));
        }

        try {
            HashMap<String, DMTransformer> joiners = getJoiners();
            Set<Map.Entry<String, DMTransformer>> set = joiners.entrySet();
            Iterator<Map.Entry<String, DMTransformer>> item = set.iterator();
            while (item.hasNext()) {
                Map.Entry<String, DMTransformer> entry = item.next();
                String id = entry.getKey();
                DMTransformer joiner = entry.getValue();
				joiner.setUID(id);
                String pluginName = joiner.getName();
                try {
                    if (!bSimple) {
                        log.message("Initialize joiner plug-in ["
                                + pluginName + "]");
                    }
                    joiner.initialize();
                } catch (DMTransformerException e1) {
                    log.error("Initialize joiner plug-in error at ["
                            + pluginName + "]");
                    throw e1;
                }
                joiners.put(id, joiner);
            }
            setJoiners(joiners);
        } catch (DMTransformerException e) {
            throw new DMTransformerException(
                    Messages.getString(
                            "DMConfig.Init.TransformerPlugin.Error",
                            e.getMessage()), e);
        }
    }

    /**
     * Stored-procedure transformers follow the same pattern and also reuse the transformer message
     * keys.
     */
    public void initializeSPPlugin() throws DMTransformerException {
        Boolean bSimple = (Boolean) DMContext.get("SIMPLE");
        if (bSimple == null) {
            bSimple = false;
        }
        if (!bSimple) {
            log.message(Messages.getString("DMConfig.Init.TransformerPlugin"));
        }

        try {
            HashMap<String, DMTransformer> sprocs = getStoreProcedures();
            Set<Map.Entry<String, DMTransformer>> set = sprocs.entrySet();
            Iterator<Map.Entry<String, DMTransformer>> item = set.iterator();
            while (item.hasNext()) {
                Map.Entry<String, DMTransformer> entry = item.next();
                String id = entry.getKey();
                DMTransformer sproc = entry.getValue();
                sproc.setUID(id);
                String pluginName = sproc.getName();
                try {
                    if (!bSimple) {
                        log.message("Initialize store procedure plug-in ["
                                + pluginName + "]");
                    }
                    sproc.initialize();
                } catch (DMTransformerException e1) {
                    log.error("Initialize store procedure plug-in error at ["
                            + pluginName + "]");
                    throw e1;
                }
                sprocs.put(id, sproc);
            }
            setStoreProcedures(sprocs);
        } catch (DMTransformerException e) {
            throw new DMTransformerException(
                    Messages.getString(
                            "DMConfig.Init.TransformerPlugin.Error",
                            e.getMessage()), e);
        }
    }

    /**
     * Unlike the other initialize methods, the error log here carries the exception itself as well
     * as the writer's name.
     */
    public void initializeWriterPlugin() throws DMWriterException {
        Boolean bSimple = (Boolean) DMContext.get("SIMPLE");
        if (bSimple == null) {
            bSimple = false;
        }
        if (!bSimple) {
            log.message(Messages.getString("DMConfig.Init.WriterPlugin"));
        }

        try {
            HashMap<String, DMWriter> writers = getWriters();
            Set<Map.Entry<String, DMWriter>> set = writers.entrySet();
            Iterator<Map.Entry<String, DMWriter>> item = set.iterator();
            while (item.hasNext()) {
                Map.Entry<String, DMWriter> entry = item.next();
                String id = entry.getKey();
                DMWriter writer = entry.getValue();
                writer.setUID(id);
                String pluginName = writer.getName();
                try {
                    if (!bSimple) {
                        log.message("Initialize writer plug-in ["
                                + pluginName + "]");
                    }
                    writer.initialize();
                } catch (DMWriterException e1) {
                    log.error("Initialize writer plug-in error at ["
                            + pluginName + "]", e1);
                    throw e1;
                }
                writers.put(id, writer);
            }
            setWriters(writers);
        } catch (DMWriterException e) {
            throw new DMWriterException(
                    Messages.getString("DMConfig.Init.WriterPlugin.Error",
                            e.getMessage()), e);
        }
    }

    /**
     * Failures here are logged and never thrown, so a bad statistics element leaves the sender
     * null and the UIDs at their previous values. All five attributes are required, and a missing
     * uid causes a NullPointerException that lands in the generic catch.
     */
    public void initUDPSender(Element ele) {
        int receiverPort = 0;
        String serverIP = "";
        try {
            // Get udp send income
            // element's
            // server and port attributes
            HashMap<String, Boolean> attributes = new HashMap<String, Boolean>();
            attributes.put("port", true);
            attributes.put("server", true);
            attributes.put("taskuid", true);
            attributes.put("jobuid", true);
            attributes.put("stepuid", true);
            // All five attributes are flagged true. A statistics element that fails this check
            // goes to the generic catch with the IllegalAttribute message.
            if (!XmlUtil.isLegalAttribute(ele, attributes)) {
                throw new Exception(Messages.getString("DMConfig.UDPSender.IllegalAttribute"));
            }
            serverIP = ele.getAttributeValue("server");

            String port = ele.getAttributeValue("port");
            String taskuid = ele.getAttributeValue("taskuid");
            String jobuid = ele.getAttributeValue("jobuid");
            String stepuid = ele.getAttributeValue("stepuid");

            // The UIDs are trimmed and stored before the server and port are checked.
            this.taskUID = taskuid.trim();
            this.jobUID = jobuid.trim();
            this.stepUID = stepuid.trim();

            // With no server or port, the UIDs are still kept and only sending is disabled.
            if (serverIP == null || port == null || serverIP.equals("") || port.equals("")) {
                // Income element don't define ip and port
                // Can't send statistics
                log.warning("Statistics server ip and port is empty");
                return;
            }
            try {
                // The port is not range-checked here. DMPacketSender receives whatever number was
                // parsed.
                receiverPort = Integer.parseInt(port.trim());
            } catch (NumberFormatException e) {
                log.warning("Statistics port format is illegal");
                return;
            }

            // For example, port " 9000 " is trimmed and parsed to 9000 for the sender. The sender
            // is stored only once its constructor succeeds.
            this.setSender(new DMPacketSender(serverIP, receiverPort));
        } catch (SocketException e) {
            try {
                InetAddress host = InetAddress.getLocalHost();
                log.error(Messages.getString("DMConfig.UDPSender.Error", host.getHostAddress(), receiverPort), e);
            } catch (UnknownHostException e1) {
                log.error(Messages.getString("DMConfig.UDPSender.Error.UnknownHost"), e1);
            }
        } catch (Exception e) {
            // Any other failure is printed to standard error and logged as a warning, and loading
            // continues.
            e.printStackTrace();
            log.warning(e.getMessage());
        }
    }

    /**
     * Each getter returns the map itself, not a copy, so a caller that changes it changes the
     * registered plugins.
     */
    public HashMap<String, DMReader> getSQLExecutors() {
        return sqlexecutors;
    }

    public HashMap<String, DMReader> getReaders() {
        return readers;
    }

    public HashMap<String, DMWriter> getWriters() {
        return writers;
    }

    public HashMap<String, DMTransformer> getTransformers() {
        return transformers;
    }

    public HashMap<String, DMTransformer> getJoiners() {
        return joiners;
    }

    public HashMap<String, DMTransformer> getStoreProcedures() {
        return sprocs;
    }

    /**
     * The private setters are called by the initialize methods with the map they have just
     * iterated.
     */
    private void setReaders(HashMap<String, DMReader> readers) {
        this.readers = readers;
    }

    private void setWriters(HashMap<String, DMWriter> writers) {
        this.writers = writers;
    }

    private void setTransformers(HashMap<String, DMTransformer> transformers) {
        this.transformers = transformers;
    }

    private void setJoiners(HashMap<String, DMTransformer> joiners) {
        this.joiners = joiners;
    }

    private void setStoreProcedures(HashMap<String, DMTransformer> sprocs) {
        this.sprocs = sprocs;
    }

    /**
     * The live queue map, which loadQueues fills and every loader reads.
     */
    public HashMap<String, DMQueue> getQueues() {
        return queues;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * Read after a failed loadConfig or loadPlugin to learn which stage failed.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public DMPacketSender getSender() {
        return sender;
    }

    public void setSender(DMPacketSender sender) {
        this.sender = sender;
    }

    public String getTaskUID() {
        return taskUID;
    }

    public String getJobUID() {
        return jobUID;
    }

    public String getStepUID() {
        return stepUID;
    }

	/**
	 * Turns one configured path into the list of data file names to register. A name without * or
	 * ?, or a plugin that is neither a DMReader nor a DMWriter, yields a one-element list holding
	 * the path unchanged.
	 */
	private static List<String> extendPath(String file, Object plugin) throws DMException {
		List<String> files = new LinkedList<String>();
		File target = new File(file);
		// Only the last path segment is tested for wildcards, so a * in a directory part is passed
		// through as written.
		String name = target.getName();

		// gpfdist: locations are passed through unchanged, with no file-system expansion.
		if (file.startsWith("gpfdist:")) {
			files.add(file);
			return files;
		}
		
		// Wildcards are expanded only in the file name part, and only for readers and writers. The
		// pattern is handed to the path extender together with the plugin's property.
		if ((plugin instanceof DMReader || plugin instanceof DMWriter)
				&& (name.contains("*") || name.contains("?"))) {
			DMFileSystemTarget anno = plugin.getClass().getAnnotation(DMFileSystemTarget.class);
			IFilePathExtender extender = null;
			ClassLoader oldCl = null;
			// When getAnnotation finds no DMFileSystemTarget on the plugin class, the default
			// FilePathExtender is used and the context class loader is left untouched.
			if (anno == null) {
				extender = new FilePathExtender();
			}
			else {
				try {
					// The extender class name is the annotation value's class name plus
					// "PathExtender", loaded through the plugin's own class loader. For example,
					// target class a.b.Foo gives a.b.FooPathExtender.
					String clsName = anno.value().getName() + "PathExtender";
					ClassLoader cl = plugin.getClass().getClassLoader();
					Class<?> clz = cl.loadClass(clsName);
					oldCl = Thread.currentThread().getContextClassLoader();
					// The context class loader is switched to the plugin's loader while the
					// extender is created and runs, and restored afterward, also when either
					// step throws.
					Thread.currentThread().setContextClassLoader(cl);
					extender = (IFilePathExtender) clz.newInstance();
				} catch (Exception e1) {
					if (oldCl != null) {
						Thread.currentThread().setContextClassLoader(oldCl);
					}
					throw new DMException("Unable to create PathExtender", e1);
				}
			}

			try {
				if (plugin instanceof DMReader) {
					// The extender starts from the empty list and returns the list to use. The
					// plugin's property gives it the settings loaded before the files.
					files = extender.extendPath(files, file, ((DMReader) plugin).getProperty());
				}
				else {
					files = extender.extendPath(files, file, ((DMWriter) plugin).getProperty());
				}
			} finally {
				if (oldCl != null) {
					Thread.currentThread().setContextClassLoader(oldCl);
				}
			}

			return files;
		}
		
		// A non-wildcard path is returned as a single entry, without checking that the file
		// exists.
		files.add(file);
		return files;
	}

}
