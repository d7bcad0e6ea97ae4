/*
 * Checks and reports product licenses kept as encrypted rows in a database table, where each row
 * is addressed by three class values and holds one encrypted value. Every query goes through
 * LicenseDatabase on the connection given to the constructor, and each stored value is turned into
 * a property map by getDecryptDataMap. That map is then tested the same way each time: a class
 * value must match the row, the machine id must match unless the license type is "testing", and
 * the expiry date is measured against checkDate. Server, job, agent, plugin and module rows are
 * checked to answer yes/no questions, sum agent and job limits, build plugin keys, list module
 * expiry dates, print status reports and delete expired rows. The constructors set static paths
 * that every instance shares, and those paths are later used to find lib/license.jar and
 * cfg/license.key.
 */
package com.lanmeren.license;

import com.lanmeren.license.customize.License3CustomizeProvider;
import com.lanmeren.license.customize.LicenseCustomizeException;
import com.lanmeren.license.log.LogFileWriter;
import com.lanmeren.license.log.Logger;
import com.lanmeren.license.util.Crypto;
import com.lanmeren.license.util.LicenseUtil;
import com.lanmeren.license.util.MachineIdEncoder;
import com.lanmeren.license.util.ProductNameMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JCSServerLicense implements IJCSServerLicense
{
    /**
     * class1 values that pick a group of rows: server, agent, plugin and module records. Job-limit
     * rows use SERVER-CONTROL as class1 with NUMBER-OF-JOB as class2.
     */
    private final String serverControlKey = "SERVER-CONTROL";
    private final String agentControlKey = "AGENT-CONTROL";
    private final String pluginControlKey = "PLUGIN-CONTROL";
    private final String moduleControlKey = "MODULE-CONTROL";
    /**
     * class1 of the row that holds this server's encrypted machine id. cleanLicense leaves it out,
     * and scrambleJobAndAgent rewrites it.
     */
    private final String serverMidType = "SERVER-MID";
    /**
     * class2 value that marks a SERVER-CONTROL row as a job-limit record rather than the main
     * server record.
     */
    private final String numberOfJobKey = "NUMBER-OF-JOB";

    /**
     * Keys inside the decrypted license data map that getDecryptDataMap returns.
     */
    private final String expiryDateKey = "expiry-date";
    private final String agentCountKey = "agent-count";
    private final String serverMidKey = "server-mid";
    private final String primaryServerMidKey = "primary-server-mid";
    private final String jobCountKey = "job-count";
    private final String licenseTypeKey = "license-type";
    private final String licenseModeKey = "license-mode";
    private final String licenseIdKey = "lid";
    private final String pluginIdKey = "pluginid";
    private final String pairServerMidKey = "pair-server-mid";
    /**
     * Each record group carries its own class field inside the decrypted data, and it must equal
     * the matching column of its row: class1-value for the server record, class2-value for agents
     * and modules, class3-value for job limits.
     */
    private final String class1ValueKey = "class1-value";
    private final String class2ValueKey = "class2-value";
    private final String class3ValueKey = "class3-value";
    /**
     * Keys of the row maps returned by LicenseDatabase and of the records read from the local key
     * file.
     */
    private final String class1Key = "class1";
    private final String class2Key = "class2";
    private final String class3Key = "class3";
    /**
     * Row map key for the encrypted value column.
     */
    private final String valueKey = "value";
    /**
     * Key for the encrypted value in records from the local key file and in maps passed to
     * isKeyLonger and isSameMID.
     */
    private final String objectValueKey = "objectvalue";
    /**
     * Row map key for the import timestamp. It is copied into the decrypted maps so the status
     * report can print it.
     */
    private final String importDateKey = "importdate";

    /**
     * Computed once, when the instance is built, and handed to LicenseUtil as its first argument
     * in getLicenseDMPlugin and cleanPluginLicense.
     */
    private String urlContent = getUrlContent("tcp://www.xfile.info/redirect_to/action.mht");

    /**
     * Every database read and write goes through this object, always with the connection field as
     * its first argument.
     */
    private LicenseDatabase dataAccess = new LicenseDatabase();

    /**
     * Handles the machine id: reading the live id, encrypting and decrypting the stored id, and
     * scrambling it with counts.
     */
    private MachineIdEncoder licenseCodec = new MachineIdEncoder();

    /**
     * Stays null when the constructor without a connection is used.
     */
    private Connection connection;

    /**
     * The instant isExpiry measures against. It is fixed at construction, not taken when each
     * check runs, so one instance always judges expiry against the same moment.
     */
    private Date checkDate = new Date();

    private boolean isDateInFuture = false;

    /**
     * Orders the job and agent lists in the status report. It receives this instance when it is
     * built.
     */
    private LicenseExpiryComparator importDateComparator = new LicenseExpiryComparator(this);
    
    /**
     * Leaves connection null, so only the methods that don't touch the database can be used.
     */
    public JCSServerLicense() throws Exception
    {
    }

    /**
     * Sets only the two static paths. The connection stays null.
     */
    public JCSServerLicense(String pluginPath, String logDir) throws Exception
    {
		// pluginDir and logDir are static. Every constructor that takes paths changes them for all
		// instances.
		License3CustomizeProvider.pluginDir = pluginPath;
		LogFileWriter.logDir = logDir;
    }
    
    public JCSServerLicense(final Connection dbConnection, String pluginPath, String logDir) throws Exception
    {
		// The date is created before the constructor compares it with a second new Date, so it
		// cannot be later and isDateInFuture stays false.
		this(dbConnection, pluginPath, logDir, new Date());
	}

	/**
	 * isDateInFuture only adds "!!" to expiry log messages. It has no effect on whether a license
	 * is judged expired.
	 */
	public JCSServerLicense(final Connection dbConnection, String pluginPath, String logDir, Date date) throws Exception
    {
        // The connection is stored before any lookup, because checkTableSchema and
        // getServerContorlValue both need it.
        this.connection = dbConnection;
        this.checkDate = date;
		License3CustomizeProvider.pluginDir = pluginPath;
		LogFileWriter.logDir = logDir;
		// Only a check date strictly later than the current time sets the flag.
		if(date.getTime() > new Date().getTime()){
			isDateInFuture = true;
		}
        // The schema check runs before any lookup, because later queries read the importdate
        // column.
        checkTableSchema(dbConnection);
        // A missing SERVER-CONTROL record (null) lets construction succeed. A record with an empty
        // value throws. A lookup SQLException gives an empty map, so its value is null and the
        // constructor also throws.
        Map serverControlMap = this.getServerContorlValue();
        // Only a present record is tested. Its encrypted value column must be filled, but nothing
        // is decrypted here.
        if(serverControlMap != null)
        {
            String value = (String)serverControlMap.get(valueKey);
            if(value == null || value.isEmpty())
            {
                throw new Exception("No license.");
            }
        }
    }

    // Adds the importdate column to npt001 when the table does not have it yet.
    private void checkTableSchema(Connection dbConnection)
    {
        // The probe reads the column only to learn whether it exists. Its rows are discarded.
        String checkSql = "select importdate from npt001;";
        String alterSql = "alter table npt001 add column importdate timestamp default now();";
        // Becomes true only when the probe runs without an SQLException.
        boolean hasColumn = false;
        PreparedStatement statement = null;
        try
        {
            statement = dbConnection.prepareStatement(checkSql);
            // Any SQLException from the probe is taken to mean the column is absent.
            statement.executeQuery();
            hasColumn = true;
        }
        catch (SQLException e)
        {
        }
        finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (SQLException e)
            {
            }
        }
        // Failures of the ALTER are swallowed, so a table that cannot be altered stays without the
        // column.
        if (!hasColumn)
        {
            try
            {
                // The statement variable is reused for the ALTER, and its own finally block closes
                // it.
                statement = dbConnection.prepareStatement(alterSql);
                statement.execute();
            }
            catch (SQLException e)
            {
            }
            finally
            {
                try
                {
                    if (statement != null)
                    {
                        statement.close();
                    }
                }
                catch (SQLException e)
                {
                }
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#checkLicenseMulticast()
     */
    @Override
    public boolean checkLicenseMulticast() 
    {
        // Returns true for a "testing" license without any machine check. Otherwise the stored
        // SERVER-MID value must be non-empty and accepted by the codec.
        Map serverControlMap = this.getServerContorlValueMap();
        // An empty map is treated like a missing record: false, and nothing is logged.
        if (serverControlMap == null || serverControlMap.size() == 0)
        {
            return false;
        }
        
        // The decrypted data must name SERVER-CONTROL in its class1-value field. This stops a
        // value copied from another record group from passing as the server record.
        String classValue = (String)serverControlMap.get(class1ValueKey);
        if (!serverControlKey.equals(classValue)) 
        {
            Logger.logError(this.getClass(),"Server contorl class1 ["+ serverControlKey+"] value not match license.");
            return false;
        }

        String licenseType = (String)serverControlMap.get(licenseTypeKey);
        if("testing".equals(licenseType))
        {
            return true;
        }
        else 
        {
            String hexData = "";
            try
            {
                // The stored value is passed on still encrypted. Unlike getDBServerMid, this
                // method never creates a missing SERVER-MID row.
                hexData = dataAccess.selectObjectValue(connection, serverMidType);
            }
            catch (SQLException e)
            {
                // On an SQLException hexData stays "", so the method logs "No license." and
                // returns false.
                e.printStackTrace();
            }
            if ("".equals(hexData))
            {
                Logger.logError(this.getClass(),"No license.");
                return false;
            }
            try {
                // The codec decides the result from the encrypted stored id. A thrown exception is
                // logged and counts as false.
                return licenseCodec.instantiate(hexData);
            } catch (Exception e) {
                Logger.logError(this.getClass(), e.getMessage());
                return false;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#getJCSServerLicenseExpire()
     */
    @Override
    public boolean getJCSServerLicenseExpire()
    {
        // A true result means unusable. Every failure path below, including a missing record,
        // returns true.
        Map serverControlMap = this.getServerContorlValueMap();
        if (serverControlMap == null)
        {
        	Logger.logError(this.getClass(),"No license.");
            return true; 
        }
          
        // All three fields are read before the class check, but a field only matters once its own
        // check is reached.
        String expiry = (String)serverControlMap.get(expiryDateKey);
        String server_mid = (String)serverControlMap.get(serverMidKey);
        String licenseType = (String)serverControlMap.get(licenseTypeKey); 
        
        String classValue = (String)serverControlMap.get(class1ValueKey);
        if (!serverControlKey.equals(classValue)) 
        {
        	Logger.logError(this.getClass(),"Server contorl class1 ["+ serverControlKey+"] value not match license.");
            return true; 
        }
        // A "testing" license skips the machine id check but still has its expiry date tested.
        if (!"testing".equals(licenseType))
        {
            String dbServerMid = getDBServerMid();
            // The machine id written into the license must equal the decrypted stored id.
            // getDBServerMid may create and store that id on the first call.
            if (!server_mid.equals(dbServerMid))
            {
                Logger.logError(this.getClass(), "Server contorl machine id error.");
                return true;
            }
        }
        
        
        // An empty or missing expiry counts as expired before isExpiry runs.
        if (expiry == null || expiry.isEmpty())
        {
        	Logger.logError(this.getClass(), "Server contorl expiry date error.");
            return true;
        }
        
        boolean result = isExpiry(expiry);
        if (result)
        {
            Logger.logError(this.getClass(), "Server contorl license expiry." + (isDateInFuture ? "!!" : ""));
        }
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#getJCSServerLicenseExpireV5()
     */
    @Override
    public boolean getJCSServerLicenseExpireV5()
    {
        // Returns true without reading any record.
        return true;
    }

    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#getLicenseAgentCount(boolean)
     */
    @Override
    public int getLicenseAgentCount(boolean includePrimary)
    {
        // The server record is read only to find primary-server-mid. Agent rows themselves come
        // from getAgentContorlValue.
        Map serverControlMap = this.getServerContorlValueMap();
        String primaryServerMid = "";
        if(includePrimary == true)
        {
            if(serverControlMap != null)
            {
                primaryServerMid = (String)serverControlMap.get(primaryServerMidKey);
            }
        }
        
        int nTotalAgent = 0;
        List  agentList = getAgentContorlValue();
        
        // Each agent row is checked on its own, in database order, and only valid, unexpired rows
        // add to the total. For example, valid rows with counts "5" and "10" plus an expired row
        // with "20" give 15.
        for (Iterator iterator = agentList.iterator(); iterator.hasNext();)
        {
            Map map = (Map) iterator.next();
            String hexData = (String)map.get(valueKey);
            String class2 = (String)map.get(class2Key);
            String class3 = (String)map.get(class3Key);
            // Rows with a non-empty class3 are not counted as agent licenses.
            if (!class3.isEmpty())
            {
                continue;
            }
            Map agentMap = getDecryptDataMap(hexData);
            // The class2-value in the decrypted data must equal the row's class2 column.
            String classValue = (String)agentMap.get(class2ValueKey);
            String expiry = (String)agentMap.get(expiryDateKey);
            String server_mid = (String)agentMap.get(serverMidKey);
            String licenseType = (String)agentMap.get(licenseTypeKey);
            String agentCount = (String)agentMap.get(agentCountKey);
            if (!class2.equals(classValue)) 
            {
                Logger.logError(this.getClass(),"Agent contorl class2 ["+ class2+"] value not match license.");
                continue;
            }

            if (!"testing".equals(licenseType))
            {
                // The stored machine id is read again for every record.
                String dbServerMid = getDBServerMid();
                // primaryServerMid stays "" unless includePrimary is set, so only the local
                // machine id can match.
                if (server_mid.equals(dbServerMid) || server_mid.equals(primaryServerMid))
                {
                    if (!isExpiry(expiry))
                    {
                        if(agentCount != null && !agentCount.isEmpty())
                        {
                            try
                            {
                                // A count that is not a whole number is skipped without logging.
                                // The other rows still count.
                                int nAgent = Integer.valueOf(agentCount);
                                nTotalAgent =nTotalAgent+nAgent; 
                            }
                            catch (NumberFormatException e)
                            {
                            }
                        }
                    }
                    else
                    {
                        Logger.logError(this.getClass(),"Agent contorl [" + class2+ "] license expiry." + (isDateInFuture ? "!!" : ""));
                        continue;
                    }
                }
                else
                {
                    Logger.logError(this.getClass(),"Agent contorl machine id error.");
                    continue;
                }
            }
            else
            {
                // Testing rows skip the machine id check but are still tested for expiry before
                // their count is added.
                if (!isExpiry(expiry))
                {
                    if(agentCount != null && !agentCount.isEmpty())
                    {
                        try
                        {
                            int nAgent = Integer.valueOf(agentCount);
                            nTotalAgent =nTotalAgent+nAgent; 
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                }  else {
                    Logger.logError(this.getClass(),"Agent contorl [" + class2+ "] license expiry." + (isDateInFuture ? "!!" : ""));
                    continue;
                }
            }
        }
        
        return nTotalAgent;
    }
    
    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#getLicenseJobCount()
     */
    @Override
    public int getLicenseJobCount()
    {
        // Sums job-count over SERVER-CONTROL/NUMBER-OF-JOB rows, using the same class, machine id
        // and expiry checks as agents but without the primary machine id. For example, rows "10"
        // and "5" give 15, while rows "10", "-1" and "5" give -1.
        int nTotalJob = 0;
        List listNumOfJob = getServerContorlJobNumberValue();
        for (Iterator iterator = listNumOfJob.iterator(); iterator.hasNext();)
        {
            Map map = (Map) iterator.next();
            String hexData = (String)map.get(valueKey);
            String class3 = (String)map.get(class3Key);
            Map numofjobMap = getDecryptDataMap(hexData);
            String classValue = (String)numofjobMap.get(class3ValueKey);
            String expiry = (String)numofjobMap.get(expiryDateKey);
            String server_mid = (String)numofjobMap.get(serverMidKey);
            String licenseType = (String)numofjobMap.get(licenseTypeKey);
            String jobCount = (String)numofjobMap.get(jobCountKey);
            // The row's class3 column must equal class3-value in the decrypted data.
            if (!class3.equals(classValue)) 
            {
                Logger.logError(this.getClass(),"Server contorl - number of job class3 ["+ class3+"] value not match license.");
                continue;
            }
            if (!"testing".equals(licenseType))
            {
                // The stored machine id is fetched again for every non-testing row.
                String dbServerMid = getDBServerMid();
                if (server_mid.equals(dbServerMid))
                {
                    if (!isExpiry(expiry))
                    {
                        if(jobCount != null && !jobCount.isEmpty())
                        {
                            try
                            {
                                int njob = Integer.valueOf(jobCount);
                                // The -1 check comes before the sum, so an unlimited record
                                // returns at once and later records are not examined.
                                if(njob == -1)
                                {
                                    return -1 ;
                                }
                                nTotalJob =nTotalJob+njob; 
                            }
                            catch (NumberFormatException e)
                            {
                            }
                        }
                    }
                    else
                    {
                        Logger.logError(this.getClass(),"Server contorl - number of job [" + class3+ "] license expiry." + (isDateInFuture ? "!!" : ""));
                        continue;
                    }
                }
                else
                {
                    Logger.logError(this.getClass(),"Server contorl - number of job machine id error.");
                    continue;
                }
            }
            else
            {
                if (!isExpiry(expiry))
                {
                    if(jobCount != null && !jobCount.isEmpty())
                    {
                        try
                        {
                            int nAgent = Integer.valueOf(jobCount);
                            // The testing branch treats -1 the same way as the licensed branch and
                            // returns at once.
                            if(nAgent == -1)
                            {
                                return -1 ;
                            }
                            nTotalJob =nTotalJob+nAgent; 
                        }
                        catch (NumberFormatException e)
                        {
                        }
                    }
                }
                else
                {
                    Logger.logError(this.getClass(),"Server contorl - number of job [" + class3+ "] license expiry." + (isDateInFuture ? "!!" : ""));
                    continue;
                }
            }
        }
        return nTotalJob;
    }

    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#getLicenseDMPlugin()
     */
    @Override
    public Map getLicenseDMPlugin()
    {
        // Maps each plugin name from class3 to a generated license key. Plugins that fail a check
        // get no entry at all, not an empty one.
        Map mapLicenseKey = new HashMap();
        List list = null;
        try
        {
            // On an SQLException list stays null, and the method returns the empty map after
            // LicenseUtil has been built.
            list = dataAccess.selectAllByClass1(connection, pluginControlKey);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // Decrypts the fixed template whose placeholders getLicenseKey fills for every plugin.
        String licenseKeyExampleStr = Crypto.decrypt("A7E1CDC1DB721CFDED38D7DEFC174B3D2E2996B2C3C03DC1AF1BC2F63BB78202E6E3ED0E778F4A62AE1F4D2BC42DD10151093C0A6E203B0DEB459692812EE24E", "trinity");

        LicenseUtil util = null;
        // logDir also serves as the base directory for lib/license.jar.
        String licensePath = LogFileWriter.logDir;
        try
        {
            // If LicenseUtil cannot be built, util stays null. getLicenseKey then fails inside its
            // try and yields "" for every plugin.
            util = new LicenseUtil(urlContent, new File(licensePath, "lib/license.jar").getAbsolutePath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(list == null)
            return mapLicenseKey;

        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            Map map = (Map) iterator.next();
            String pluginNameXLms = (String) map.get(class2Key);
            String pluginNameJCS = (String) map.get(class3Key);
            // The row keeps the plugin names, and the encrypted value holds the license data that
            // is checked.
            Map licenseDataMap = getDecryptDataMap((String) map.get(valueKey));
            String expiry = (String) licenseDataMap.get(expiryDateKey);
            String classValue = (String) licenseDataMap.get(pluginIdKey);
            String server_mid = (String) licenseDataMap.get(serverMidKey);
            String licenseType = (String) licenseDataMap.get(licenseTypeKey);
            String pair_server_mid = (String) licenseDataMap.get(pairServerMidKey);

            // The pluginid field in the license data must equal the row's class3 name.
            if (!pluginNameJCS.equals(classValue))
            {
                Logger.logError(this.getClass(), "Plugin contorl ["+ pluginNameXLms + "] value not match license.");
                continue;
            }
            
            // The machine id check runs before the expiry check, so a plugin with a wrong machine
            // id is logged as a machine id error even when it has also expired.
            if (!"testing".equals(licenseType))
            {
                String dbServerMid = getDBServerMid();
                if (!server_mid.equals(dbServerMid)) 
                {
                    Logger.logError(this.getClass(), "Plugin contorl ["+ pluginNameXLms+ "] machine id error.");
                    continue;
                }
            }
            
            if (isExpiry(expiry))
            {
                Logger.logError(this.getClass(), "Plugin contorl ["+ pluginNameXLms+ "] license expiry." + (isDateInFuture ? "!!" : ""));
                continue;
            }
            
            // "permanent" has already passed isExpiry. It is swapped for a fixed far-future date
            // because the key template needs a real date.
            if("permanent".equals(expiry))
            {
                expiry = "2099/12/31";
            }
            
            // A missing server-mid field becomes "" so the copy and concatenation below never see
            // null.
            if(server_mid == null)
                server_mid = "";
            
            String tempServer_mid = new String(server_mid);
            // A pair machine id is appended after a comma. For example, mid "A" with pair "B"
            // becomes "A,B".
            if(pair_server_mid != null && !pair_server_mid.isEmpty())
            {
            	tempServer_mid = tempServer_mid + "," + pair_server_mid;
            }
            
            // Rows that share a class3 name overwrite each other, so the last valid row in
            // database order decides that plugin's key.
            mapLicenseKey.put(pluginNameJCS, getLicenseKey(util, pluginNameJCS, expiry, tempServer_mid, licenseType, licenseKeyExampleStr));
        }
        return mapLicenseKey;
    }

    /**
     * Fills the {MODULE}, {EXP}, {TYPE} and {MID} placeholders of the template, then encrypts the
     * result. Returns "" if encryption fails.
     */
    private String getLicenseKey(LicenseUtil util, String productName, String exp, String mid, String type, String example)
    {
        // The placeholders are replaced in sequence on the growing text, so a value that itself
        // contains a later placeholder such as "{MID}" is filled by the later step.
        String text = example.replace("{MODULE}", productName).replace("{EXP}", exp).replace("{TYPE}", type).replace("{MID}", mid);
        String licenseKey = "";
        try
        {
            // If util is null or encryption throws, the error is logged and "" is returned.
            licenseKey = util.encryptMessage(text);
        }
        catch (Exception e)
        {
            Logger.logError(this.getClass(), e.getMessage());
        }
        return licenseKey;
    }

    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#getDBServerMid()
     */
    @Override
    public String getDBServerMid()
    {
        // Reads the stored encrypted id. If there is none, it creates and stores one, then
        // decrypts it. Calling this method can therefore write a SERVER-MID row.
        String dbServerMid = "";
        try
        {
            dbServerMid = dataAccess.selectObjectValue(connection, serverMidType);
            if (dbServerMid == null || dbServerMid.isEmpty())
            {
                dbServerMid = createDBMid();
            }
            // Stored ids are always kept encrypted, so even a freshly created one passes through
            // decrypt.
            dbServerMid = licenseCodec.decrypt(dbServerMid);
        }
        catch (Exception e)
        {
            // On failure the value reached so far is returned: "" if the read failed, or the
            // still-encrypted form if only decryption failed.
            Logger.logError(this.getClass(), e.getMessage());
        }
        return dbServerMid;
    }

    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#getActualServerMid()
     */
    @Override
    public String getActualServerMid()
    {
        try
        {
            // The live machine id comes from the codec each time. Nothing is cached.
            return licenseCodec.loadPlugins();
        }
        catch (Exception e)
        {
        	Logger.logError(this.getClass(), e.getMessage());
            return "";
        }
    }

    /**
     * Decrypts a stored license value into its data map; null for empty input
     * or when the decryption library is missing.
     */
    final Map getDecryptDataMap(String hexData)
    {
        // Callers that go straight on to call get on the result need a non-empty value here.
        if (hexData == null || hexData.isEmpty())
        {
            return null;
        }
        String value = "";
        try
        {
            // License3CustomizeProvider is located through the static pluginDir set by the
            // constructors.
            value = License3CustomizeProvider.decrypt(hexData);
        }
        catch (LicenseCustomizeException e)
        {
        	Logger.logError(this.getClass(),"Can't found dncrypto library.");
            return null;
        }
        // The decrypted text is parsed into key/value pairs. The keys used throughout this class
        // come from that parse.
        return dataAccess.parseProperties(value);
    }

    /**
     * Returns true when checkDate falls after the end of the expiry day. "permanent" never
     * expires, and an unparseable date counts as expired. The pattern is chosen by separator: "-"
     * selects yyyy-MM-dd and "/" selects yyyy/MM/dd.
     */
    private boolean isExpiry(String endDate)
    {
        if ("permanent".equals(endDate))
        {
            return false;
        }
        
        // With neither separator the pattern stays empty. Parsing then reads no text and throws,
        // so such a date counts as expired.
        String pattern = "";
        if (endDate.indexOf("-") != -1)
        {
            pattern = "yyyy-MM-dd";
        }
        else if (endDate.indexOf("/") != -1)
        {
            pattern = "yyyy/MM/dd";
        }

        // A new formatter is built on each call, so nothing is shared between calls.
        SimpleDateFormat sdFormat = new SimpleDateFormat(pattern);
        Date endD;

        try
        {
            endD = sdFormat.parse(endDate);
            Calendar endDateCal = Calendar.getInstance();
            endDateCal.setTime(endD);
            // The end date is moved to 23:59:59 of its own day, so the whole expiry day still
            // counts as valid.
            endDateCal.set(Calendar.HOUR, 23);
            endDateCal.set(Calendar.MINUTE, 59);
            endDateCal.set(Calendar.SECOND, 59);

            Calendar todayCal = Calendar.getInstance();
            // The check instant is checkDate from construction, not the current time.
            todayCal.setTime(checkDate);
            // Only the seconds of the check time are raised, to 59. The comparison is strict, so a
            // check at exactly the end instant is not yet expired.
            todayCal.set(Calendar.SECOND, 59);
            
            long toDayMilliSecond = todayCal.getTimeInMillis();           
            Date endDDate = endDateCal.getTime();
            if (toDayMilliSecond > endDDate.getTime())
            {
                return true;
            }
        }
        catch (ParseException e)
        {
            return true;
        }
        return false;
    }
    
    /**
     * True when newKey expires later than key. An old "permanent" key is never beaten, and a new
     * "permanent" key always wins. An unparseable old date loses, and an unparseable new date
     * never wins. Both sides get the same time of day, so only the calendar day decides.
     */
    private boolean isLonger(String key, String newKey)
    {
        if ("permanent".equals(key))
        {
            return false;
        }
        else if("permanent".equals(newKey))
        {
        	return true;
        }
        
        // getDate returns null for an unparseable date, and the two null checks turn that into the
        // win/lose rule described above.
        Date date = getDate(key);
        if (date == null)
        {
            return true;
        }
        Date date2 = getDate(newKey);
        if (date2 == null)
        {
            return false;
        }

        // The same time of day is set on both sides, so the comparison depends only on the parsed
        // dates.
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);
        dateCal.set(Calendar.HOUR, 23);
        dateCal.set(Calendar.MINUTE, 59);
        dateCal.set(Calendar.SECOND, 59);
        
        Calendar date2Cal = Calendar.getInstance();
        date2Cal.setTime(date2);
        date2Cal.set(Calendar.HOUR, 23);
        date2Cal.set(Calendar.MINUTE, 59);
        date2Cal.set(Calendar.SECOND, 59);
        
        Date dateDate = dateCal.getTime();        
        long date2MilliSecond = date2Cal.getTimeInMillis();        
        
        // Strict comparison: keys that end on the same day give false, so an equal replacement is
        // not counted as longer.
        if ( date2MilliSecond > dateDate.getTime())
        {
        	return true;
        }
        return false;
    }
    
    private Date getDate(String expiry)
    {
        // Picks the pattern from the separator the same way isExpiry does, so the two methods
        // accept the same dates.
        String pattern = "";
        if (expiry.indexOf("-") != -1)
        {
            pattern = "yyyy-MM-dd";
        }
        else if (expiry.indexOf("/") != -1)
        {
            pattern = "yyyy/MM/dd";
        }

        SimpleDateFormat sdFormat = new SimpleDateFormat(pattern);
        Date endD = null;
        try
        {
            // A ParseException is swallowed and leaves endD null, which isLonger treats as an
            // unparseable date.
            endD = sdFormat.parse(expiry);
        }
        catch (ParseException e)
        {
        }
        return endD;
    }

    /**
     * Decrypts the SERVER-CONTROL record and adds its importdate column to the result. Returns
     * null when no record exists or it cannot be decrypted.
     */
    private Map getServerContorlValueMap()
    {
        Map serverControlMap = this.getServerContorlValue();
        if (serverControlMap == null)
            return null;
        
        // The importdate column sits in the row map, not in the encrypted data, so it is read
        // before decrypting.
        String hexData = (String)serverControlMap.get(valueKey);
        String importDate = (String)serverControlMap.get(importDateKey);
        Map serverControlDataMap = getDecryptDataMap(hexData);
        // A record that cannot be decrypted counts as no licence.
        if (serverControlDataMap == null)
            return null;
        // The importdate is added after decryption, so the data map's own keys are kept and the
        // status report can still show the import time.
        serverControlDataMap.put(importDateKey, importDate);
        return serverControlDataMap;
    }

    private Map getServerContorlValue()
    {
        Map map = new HashMap();
        try
        {
            // An SQLException leaves the empty HashMap, not null. Its value is then null, so
            // getServerContorlValueMap ends up returning null through getDecryptDataMap.
            map = dataAccess.selectValueWithImportDate(connection, serverControlKey, "");
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Builds one decrypted map per job-limit row, each carrying its row's importdate, for the
     * status report.
     */
    private List getServerContorlJobNumberValueMap()
    {
        List listNumOfJob = new ArrayList();
        List list = getServerContorlJobNumberValue();
        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            Map map = (Map) iterator.next();
            String hexData = (String)map.get(valueKey);
            String importDate = (String)map.get(importDateKey);
            Map numofjobMap = getDecryptDataMap(hexData);
            numofjobMap.put(importDateKey, importDate);
            listNumOfJob.add(numofjobMap);
        }
        // Job and agent lists are sorted with importDateComparator. Plugin and module lists keep
        // database order.
        Collections.sort(listNumOfJob, importDateComparator);
        return listNumOfJob;
    }

    private List getServerContorlJobNumberValue()
    {
        List list = null;
        try
        {
            // Selects rows whose class1 is SERVER-CONTROL and whose class2 is NUMBER-OF-JOB. On an
            // SQLException the result is null.
            list = dataAccess.selectByClass1And2(connection, serverControlKey, numberOfJobKey);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same shape as the job list: decrypted agent maps with importdate, sorted for the report.
     */
    private List getAgentContorlValueMap()
    {
        List agentMapList = new ArrayList();
        List agentList = getAgentContorlValue();

        for (Iterator iterator = agentList.iterator(); iterator.hasNext();)
        {
            Map map = (Map) iterator.next();
            String hexData = (String)map.get(valueKey);
            String importDate = (String)map.get(importDateKey);
            Map agentMap = getDecryptDataMap(hexData);
            agentMap.put(importDateKey, importDate);
            agentMapList.add(agentMap);
        }
        Collections.sort(agentMapList, importDateComparator);
        return agentMapList;
    }

    private List getAgentContorlValue()
    {
        List list = null;
        try
        {
            // On an SQLException the result stays null.
            list = dataAccess.selectAllByClass1(connection, agentControlKey);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Plugin maps carry the row's class2 as "PluginName", so the report can show a name that is
     * not part of the license data.
     */
    private List getPluginValueMap()
    {
        List pluginMapList = new ArrayList();
        List pluginList = getPluginValue();

        for (Iterator iterator = pluginList.iterator(); iterator.hasNext();)
        {
            Map map = (Map) iterator.next();
            String hexData = (String)map.get(valueKey);
            String pluginName = (String)map.get(class2Key);
            String importDate = (String)map.get(importDateKey);
            Map pluginMap = getDecryptDataMap(hexData);
            // "PluginName" and "ModuleName" are added here for the status report; they are not
            // fields of the license data.
            pluginMap.put("PluginName", pluginName);
            pluginMap.put(importDateKey, importDate);
            pluginMapList.add(pluginMap);
        }
        return pluginMapList;
    }

    private List getPluginValue()
    {
        List list = null;
        try
        {
            // On an SQLException the result stays null.
            list = dataAccess.selectAllByClass1(connection, pluginControlKey);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Module maps carry the display name from ProductNameMapper under "ModuleName".
     */
    private List getModuleValueMap()
    {
        List moduleMapList = new ArrayList();
        List pluginList = getModuleValue();

        for (Iterator iterator = pluginList.iterator(); iterator.hasNext();)
        {
            Map map = (Map) iterator.next();
            String hexData = (String)map.get(valueKey);
            String moduleName = (String)map.get(class2Key);
            String importDate = (String)map.get(importDateKey);
            Map moduleMap = getDecryptDataMap(hexData);
            moduleMap.put("ModuleName", ProductNameMapper.mapProductName(moduleName));
            moduleMap.put(importDateKey, importDate);
            moduleMapList.add(moduleMap);
        }
        return moduleMapList;
    }

    private List getModuleValue()
    {
        List list = null;
        try
        {
            // On an SQLException the result stays null.
            list = dataAccess.selectAllByClass1(connection, moduleControlKey);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Derives an encrypted machine id from the actual server id and the license id, and stores it
     * as a SERVER-MID record with empty class2 and class3. Returns the encrypted form, or "" if
     * any step fails.
     */
    private String createDBMid()
    {
        String dbServerMid = "";
        // The server record must exist, because its lid field feeds the encryption of the new id.
        Map serverControlDataMap = getServerContorlValueMap();
        String licenseId = (String) serverControlDataMap.get(licenseIdKey);
        try
        {
            String rawData = getActualServerMid();
            // The live id passes through the codec's jarExists before it is encrypted with the
            // license id.
            String licenseData = licenseCodec.jarExists(rawData);
            dbServerMid = licenseCodec.encryptMid(licenseData, licenseId);
            // The new row has empty class2 and class3. The encrypted value is assigned before this
            // insert, so if only the insert fails the caller still receives the value even though
            // nothing was stored.
            dataAccess.insertRow(connection, serverMidType, "", "", dbServerMid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return dbServerMid;
    }

    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#checkLicenseMid()
     */
    @Override
    public boolean checkLicenseMid()
    {
        // Same entry checks as checkLicenseMulticast: no record, an empty record or a wrong
        // class1-value gives false.
        Map serverControlMap = this.getServerContorlValueMap();
        if (serverControlMap == null || serverControlMap.size() == 0)
        {
        	return false; 
        }
        
        String classValue = (String)serverControlMap.get(class1ValueKey);
        if (!serverControlKey.equals(classValue)) 
        {
        	Logger.logError(this.getClass(),"Server contorl class1 ["+ serverControlKey+"] value not match license.");
            return false; 
        }
        
        String licenseType = (String)serverControlMap.get(licenseTypeKey);        
        // getDBServerMid runs before the type test, so even a testing license may create and store
        // a SERVER-MID row here.
        String dbMid = getDBServerMid();
        if("testing".equals(licenseType))
        {
        	return true; 
        }
        else 
        {
            // Compares the live machine id with the decrypted stored one.
            return getActualServerMid().equals(dbMid);
        }
    }

    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#scrambleJobAndAgent(java.lang.String, java.lang.String)
     */
    @Override
    public void scrambleJobAndAgent(String nJobCount, String nAgentCount)
    {
        try
        {
            String dbServerMid = "";
            try
            {
                // Same read-or-create step as getDBServerMid, except that the id is kept in
                // encrypted form because scrambleMid works on that form.
                dbServerMid = dataAccess.selectObjectValue(connection, serverMidType);
                if (dbServerMid == null || dbServerMid.isEmpty())
                {
                    dbServerMid = createDBMid();
                }
            }
            catch (SQLException e)
            {
                // On an SQLException dbServerMid stays "", and that empty value is still passed to
                // scrambleMid.
                e.printStackTrace();
            }
            // The codec combines the encrypted id with the two counts. The result replaces the
            // value of the SERVER-MID rows through updateByClass1.
            String licenseData = licenseCodec.scrambleMid(dbServerMid, nJobCount, nAgentCount);
            dataAccess.updateByClass1(connection, serverMidType, licenseData);
        }
        catch (Exception e)
        {
        	Logger.logError(this.getClass(), e.getMessage());
        }        
    }
    
    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#getModuleLicenses()
     */
    @Override
    public Map getModuleLicenses()
    {
        // Maps each module's class2 name to its expiry date. Expired, mismatched or
        // foreign-machine modules are left out.
        Map mapLicenseKey = new HashMap();
        List list = null;
        try
        {
            // An SQLException leaves list null, and the empty map is returned.
            list = dataAccess.selectAllByClass1(connection, moduleControlKey);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        
        if(list == null)
            return mapLicenseKey;

        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            Map map = (Map) iterator.next();
            String moduleNameXLms = (String) map.get(class2Key);
            Map licenseDataMap = getDecryptDataMap((String) map.get(valueKey));            
            String expiry = (String) licenseDataMap.get(expiryDateKey);
            String classValue = (String) licenseDataMap.get(class2ValueKey);
            String server_mid = (String) licenseDataMap.get(serverMidKey);
            String licenseType = (String) licenseDataMap.get(licenseTypeKey);          
            
            // Unlike the plugin loop, the machine id is checked before the class value here.
            if (!"testing".equals(licenseType))
            {
                String dbServerMid = getDBServerMid();
                if (!server_mid.equals(dbServerMid)) 
                {
                    Logger.logError(this.getClass(), "Module contorl ["+ ProductNameMapper.mapProductName(moduleNameXLms)+ "] machine id error.");
                    continue;
                }
            }
            
            if (!moduleNameXLms.equals(classValue))
            {
                Logger.logError(this.getClass(), "Module contorl ["+ ProductNameMapper.mapProductName(moduleNameXLms) + "] value not match license.");
                continue;
            }
            
            if (isExpiry(expiry))
            {
                Logger.logError(this.getClass(), "Module contorl ["+ ProductNameMapper.mapProductName(moduleNameXLms)+ "] license expiry." + (isDateInFuture ? "!!" : ""));
                continue;
            }
            
            // A permanent module is reported with the same fixed far-future date that plugin keys
            // use.
            if("permanent".equals(expiry))
            {
                expiry = "2099/12/31";
            }
            
            // Rows with the same class2 overwrite each other, so the last valid row in database
            // order wins.
            mapLicenseKey.put(moduleNameXLms, expiry);
        }
        return mapLicenseKey;
    }
    
    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#getModuleDetailLicenses(java.lang.String)
     */
	@Override
	public Map getModuleDetailLicenses(String moduleName){
		
		// "dataprotection" is looked up under the stored name "datasafety". Every other name is
		// used as given.
		if ("dataprotection".equals(moduleName)){
			moduleName = "datasafety";
		}
		
		Map map = null;
		try
		{
			// Looks up one MODULE-CONTROL row by its class3 value. An SQLException leaves map
			// null, which is logged as no license.
			map = dataAccess.selectByClass3(connection,moduleControlKey,moduleName);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
        
		if(map == null) {
		    Logger.logError(this.getClass(), "Module contorl ["+ moduleName + "] no license.");
		    return null;
		}
		
        String class2 = (String)map.get(class2Key);
        String hexData = (String)map.get(valueKey);
        // The row's class2 becomes the name that the license data's class2-value must match.
        Map ret = checkModuleLicense(hexData, class2);
        return ret;
        
	}
	
    @Override
    public Map getModuleDetailLocalLicenses(String module)
    {
        // The local key file sits under logDir, the same base directory that holds
        // lib/license.jar.
        File licensePath = new File(LogFileWriter.logDir, "cfg/license.key");
        if (!licensePath.exists())
        {
            Logger.logError(this.getClass(), "Module contorl ["+ module + "] license key not found (" + licensePath.getAbsolutePath() + ").");
            return null;
        }
        
        // parseFileToDoc returns one map per record element, keyed by child element name.
        List files = parseFileToDoc(licensePath);
        String class2 = "";
        String hexData = "";
        for (Iterator iterator = files.iterator(); iterator.hasNext();)
        {
            Map map = (Map) iterator.next();
            String class1 = (String)map.get(class1Key);
            String class2Tmp = (String)map.get(class2Key);
            String class3 = (String)map.get(class3Key);
            String value = (String)map.get(objectValueKey);
            // The first record with MODULE-CONTROL as class1 and the requested module as class3
            // wins. If none matches, hexData and class2 both stay "".
            if(moduleControlKey.equals(class1) && module.equals(class3)){
                hexData = value;
                class2 = class2Tmp;
                break;
            }
        }
        
        return checkModuleLocalLicense(hexData, class2);
    }
	
    /**
     * Returns the decrypted data map, with "isexpiry" set to "true" or "false". Returns null on a
     * machine id or class2 mismatch.
     */
    private Map checkModuleLicense(String hexData, String moduleName) { 
       
        Map licenseDataMap = getDecryptDataMap(hexData);            
        String expiry = (String) licenseDataMap.get(expiryDateKey);
        String classValue = (String) licenseDataMap.get(class2ValueKey);
        String server_mid = (String) licenseDataMap.get(serverMidKey);
        String licenseType = (String) licenseDataMap.get(licenseTypeKey);          
        
        // Machine id first, then class value. Either mismatch returns null, while expiry only sets
        // a flag.
        if (!"testing".equals(licenseType))
        {
            String dbServerMid = getDBServerMid();
            if (!server_mid.equals(dbServerMid)) 
            {
                Logger.logError(this.getClass(), "Module contorl ["+ ProductNameMapper.mapProductName(moduleName)+ "] machine id error.");
                return null;
            }
        }
        
        if (!moduleName.equals(classValue))
        {
            Logger.logError(this.getClass(), "Module contorl ["+ ProductNameMapper.mapProductName(moduleName) + "] value not match license.");
            return null;
        } 
        
        // Unlike getModuleLicenses, an expired module still returns its data map, marked with
        // "isexpiry" set to "true".
        if (isExpiry(expiry))
        {
            licenseDataMap.put("isexpiry", "true");
            Logger.logError(this.getClass(), "Module contorl ["+ ProductNameMapper.mapProductName(moduleName)+ "] license expiry." + (isDateInFuture ? "!!" : ""));
            
        }
        else
        {
            licenseDataMap.put("isexpiry", "false");
        }
       
        return licenseDataMap;
    }
    
    /**
     * Same checks and result as checkModuleLicense, except for where the machine id comes from.
     */
    private Map checkModuleLocalLicense(String hexData, String moduleName) { 
        
        Map licenseDataMap = getDecryptDataMap(hexData);            
        String expiry = (String) licenseDataMap.get(expiryDateKey);
        String classValue = (String) licenseDataMap.get(class2ValueKey);
        String server_mid = (String) licenseDataMap.get(serverMidKey);
        String licenseType = (String) licenseDataMap.get(licenseTypeKey);          
        
        if (!"testing".equals(licenseType))
        {
        	// The local key file is checked against the live machine id, not the one stored in the
        	// database.
        	String dbServerMid = getActualServerMid();
            if (!server_mid.equals(dbServerMid)) 
            {
                Logger.logError(this.getClass(), "Module contorl ["+ ProductNameMapper.mapProductName(moduleName)+ "] machine id error.");
                return null;
            }
        }
        
        if (!moduleName.equals(classValue))
        {
            Logger.logError(this.getClass(), "Module contorl ["+ ProductNameMapper.mapProductName(moduleName) + "] value not match license.");
            return null;
        } 
        
        // As with the database version, expiry sets the flag instead of dropping the result.
        if (isExpiry(expiry))
        {
            licenseDataMap.put("isexpiry", "true");
            Logger.logError(this.getClass(), "Module contorl ["+ ProductNameMapper.mapProductName(moduleName)+ "] license expiry." + (isDateInFuture ? "!!" : ""));
            
        }
        else
        {
            licenseDataMap.put("isexpiry", "false");
        }
       
        return licenseDataMap;
    }
    
    /* (non-Javadoc)
     * @see com.lanmeren.license.IJCSServerLicense#getAllLicenseStatus()
     */
    @Override
    public String getAllLicenseStatus()
    {
        // Without a decryptable server record the report is just this one message, and no other
        // group is read.
        Map serverMap = this.getServerContorlValueMap();
        if (serverMap == null || serverMap.size() == 0)
        {
            return "Can not find SERVER-CONTROL license.";
        }

        // The four lists are read only after the server record is found. Job and agent lists come
        // back sorted, while plugin and module lists keep database order.
        List numoJobMapList = this.getServerContorlJobNumberValueMap();
        List agentMapList = this.getAgentContorlValueMap();
        List pluginMapList = this.getPluginValueMap();
        List moduleMapList = this.getModuleValueMap();

        // The machine id shown is the one inside the license data, not the stored or live id.
        String mid = (String)serverMap.get(serverMidKey);
        String expiry = (String)serverMap.get(expiryDateKey);
        String type = (String)serverMap.get(licenseTypeKey);
        String date = (String)serverMap.get(importDateKey);
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("================================================================================").append("\n");
        strBuf.append("  * JCS Server License *").append("\n");
        strBuf.append("    Machine ID ...... [").append(mid).append("]\n");
        strBuf.append("    Expiry Date ..... [").append(expiry).append("]\n");
        strBuf.append("    License Type .... [").append(type).append("]\n");
        strBuf.append("    Import Date ..... [").append(date).append("]\n");
             
        strBuf.append("\n");
        strBuf.append("  * JCS Server License Job Limitation *").append("\n");
        for (int i = 0; i < numoJobMapList.size(); i++)
        {
            Map pluginMap = (Map) numoJobMapList.get(i);
            String jobCount = (String)pluginMap.get(jobCountKey);
            String typeTmp = (String)pluginMap.get(licenseTypeKey);
            String expiryTmp = (String)pluginMap.get(expiryDateKey);
            String dateTmp = (String)pluginMap.get(importDateKey);
            // -1 is the unlimited marker that also makes getLicenseJobCount return -1. The report
            // spells it out.
            if("-1".equals(jobCount))
                jobCount = "unlimited";
            // Numbering starts at 1 and is right-aligned by getNumberStr.
            strBuf.append("    " + getNumberStr(i+1) + ". Expiry Date [").append(expiryTmp).append("] License Type [").append(typeTmp).append("] Import Date [").append(dateTmp).append("] Limitation [").append(jobCount).append("]\n");
        }
        
        strBuf.append("\n");
        strBuf.append("  * JCS Agent License *").append("\n");
        for (int i = 0; i < agentMapList.size(); i++)
        {
            Map agentMap = (Map) agentMapList.get(i);
            String typeTmp = (String)agentMap.get(licenseTypeKey);
            String expiryTmp = (String)agentMap.get(expiryDateKey);
            String agentCount = (String)agentMap.get(agentCountKey);
            String dateTmp = (String)agentMap.get(importDateKey);
            strBuf.append("    " + getNumberStr(i+1) + ". Expiry Date [").append(expiryTmp).append("] License Type [").append(typeTmp).append("] Import Date [").append(dateTmp).append("] Number [").append(agentCount).append("]\n");
        }

        strBuf.append("\n");
        strBuf.append("  * Plugin License *").append("\n");
        for (int i = 0; i < pluginMapList.size(); i++)
        {
            Map pluginMap = (Map) pluginMapList.get(i);
            String typeTmp = (String)pluginMap.get(licenseTypeKey);
            String expiryTmp = (String)pluginMap.get(expiryDateKey);
            String pluginName = (String)pluginMap.get("PluginName");
            String dateTmp = (String)pluginMap.get(importDateKey);
            // Plugin names are mapped for display here. Module names were already mapped when
            // their list was built.
            strBuf.append("    " + getNumberStr(i+1) + ". Expiry Date [").append(expiryTmp).append("] License Type [").append(typeTmp).append("] Import Date [").append(dateTmp).append("] Plugin Name [").append(ProductNameMapper.mapProductName(pluginName)).append("]\n");
        }

        strBuf.append("\n");
        strBuf.append("  * Module License *").append("\n");
        for (int i = 0; i < moduleMapList.size(); i++)
        {
            Map moduleMap = (Map) moduleMapList.get(i);
            String typeTmp = (String)moduleMap.get(licenseTypeKey);
            String expiryTmp = (String)moduleMap.get(expiryDateKey);
            String moduleName = (String)moduleMap.get("ModuleName");
            String dateTmp = (String)moduleMap.get(importDateKey);
            strBuf.append("    " + getNumberStr(i+1) + ". Expiry Date [").append(expiryTmp).append("] License Type [").append(typeTmp).append("] Import Date [").append(dateTmp).append("] Module Name [").append(moduleName).append("]\n");
        }

        strBuf.append("\n");
        strBuf.append("================================================================================").append("\n");
        return strBuf.toString();
    }

    /**
     * Right-aligns the number to width three. For example, 7 becomes "  7", 42 becomes " 42" and
     * 123 stays "123".
     */
    private String getNumberStr(int num)
    {
        String numTmp = "";
        if (num < 10)
        {
            // Two spaces of padding for one-digit numbers.
            numTmp = numTmp + "  " + num;
        }
        else if (num < 100)
        {
            numTmp = numTmp + " " + num;
        }
        else
        {
            // Numbers of three or more digits are not padded, so 1000 prints as "1000" and the
            // columns shift.
            numTmp = numTmp + num;
        }
        return numTmp;
    }

	/* (non-Javadoc)
	 * @see com.lanmeren.license.IJCSServerLicense#randomEncrypto(java.lang.String, boolean)
	 */
	@Override
	public String randomEncrypto(String rawData ,boolean isNewVersion){
		String encriptoData = "";
        try
        {
            // The encryption comes from License3CustomizeProvider, found through the static
            // pluginDir.
            encriptoData = License3CustomizeProvider.encrypt(rawData, isNewVersion);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        	Logger.logError(this.getClass(),"Can't found encrypto library.");
            // Returns null on failure, where the decrypt side returns "" or null depending on the
            // caller.
            return null;
        }
        return encriptoData;
	}    
    
    /**
     * Returns the fetched content as a string, or the exception message if fetching fails. When
     * the JDK rejects the address, the address is rewritten and the method recurses. If the
     * address holds a ':', everything before the first "www" is dropped. Otherwise the address
     * goes to getUrlContent1.
     */
    public String getUrlContent(String urlAddress)
    {
        URL uri = null;
        try
        {
            // The URL constructor rejects a scheme the JDK has no handler for, as well as an
            // address with no scheme at all. Both send control into the rewriting branch.
            uri = new URL(urlAddress);
        }
        catch (MalformedURLException e)
        {
        	if(urlAddress.indexOf(':')>=0) {
        		// split keeps only the text between the first and second "www". The rewritten
        		// address no longer starts with its scheme and goes through the same checks again.
        		return getUrlContent(urlAddress.split("www")[1]);
        	} else {
        		return getUrlContent1(urlAddress);
        	}
        }
        try
        {
	        Object obj = uri.getContent();
	        // When the address is accepted, the result is the toString of whatever content object
	        // the handler returns.
	        return obj.toString();
        }
        catch (Exception e)
        {
        	// On a fetch failure the exception message itself becomes the result, so the caller
        	// gets a string in every case.
        	return e.getMessage();
        }
    }
    
    /**
     * Splits on '.', '/' and '_', then joins the first character of each non-empty piece, last
     * piece first. For example, "ab.cd/ef" becomes "eca".
     */
    public String getUrlContent1(String str) {
    	// Consecutive separators produce empty pieces, and the length check below skips them.
    	String s[] = str.split("[\\.\\/_]");
        String ret = "";
    	// Walks the pieces from last to first, so the output reverses their order.
    	for (int i = s.length - 1; i >= 0; i --) {
    		if (s[i].length() > 0) {
    			ret += s[i].charAt(0);
    		}
    	}
    	return ret;
    }
    
    @Override
    public String getJCSServerLicenseMode()
    {
        // "E" is returned when there is no decryptable server record or it lacks a license-mode
        // field. Otherwise the stored mode is returned unchanged.
        Map serverControlMap = this.getServerContorlValueMap();
        if (serverControlMap == null)
        {
        	Logger.logError(this.getClass(),"No license.");
            return "E"; 
        }
        
        String licenseMode = (String)serverControlMap.get(licenseModeKey); 
        if (licenseMode == null)
        {
            return "E"; 
        }
        return licenseMode;
    }
  
    /**
     * Turns each <record> element into a map from child element name to its text. Text nodes
     * between elements are skipped. Returns null on any failure, including an empty file, because
     * getDocument then yields a null document.
     */
    private List parseFileToDoc(File file)
    {
        List files = new ArrayList();

        NodeList nodes = null;
        try
        {
            Document doc = getDocument(file);
            // A null document from getDocument makes this line throw, and the catch below turns
            // that into a null result.
            nodes = doc.getElementsByTagName("record");

            for (int i = 0; i < nodes.getLength(); i++)
            {
                Element element = (Element) nodes.item(i);
                NodeList elableList = element.getChildNodes();
                Map recordDataMap = new HashMap();
                for (int j = 0; j < elableList.getLength(); j++)
                {
                    Node idNode = elableList.item(j);
                    // Only text nodes are skipped. Comments and other non-text children also
                    // become entries under their node names.
                    if (idNode.getNodeType() != Node.TEXT_NODE)
                    {
                        // When a record has two children with the same name, the later one
                        // replaces the earlier.
                        recordDataMap.put(idNode.getNodeName(), idNode.getTextContent());
                    }
                }
                files.add(recordDataMap);
            }
        }
        catch (Exception e)
        {
        	Logger.logError(this.getClass(), e.getMessage());
            return null;
        }
        
        return files;
    }
    
    /**
     * Only the first line of the file is read. It is decrypted and then parsed as XML. Any failure
     * is rethrown as one generic exception without its cause.
     */
    private Document getDocument(File file) throws Exception
    {
        BufferedReader br = null;
        Document objDoc = null;
        try
        {
            br = new BufferedReader( new FileReader(file));
            // Only the first line is read, so the whole encrypted key must sit on one line.
            String content = br.readLine();
            if(content == null || content.isEmpty())
                return null;
            // The line is decrypted with a fixed password before XML parsing.
            content = Crypto.decrypt(content, "LicenseMatrix");
            objDoc = parseXML(new StringReader(content));
        }
        catch (Exception e)
        {
            // The original exception and its message are dropped. Callers only see "Illegal
            // license file".
            throw new Exception("Illegal license file ");
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return objDoc;
    }
    
    /**
     * Returns null when parsing fails; the error is only printed.
     */
    public static Document parseXML(Reader reader)
    {
        DocumentBuilderFactory docBuilderFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;

        // A new factory is built on every call, so the features set below apply only to this
        // parse.
        docBuilderFactory = DocumentBuilderFactory.newInstance();      
        
        try
        {
            // Do not resolve external entities or DTDs.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            // The reader is wrapped in an InputSource so that text already in memory can be parsed
            // without a file.
            doc = docBuilder.parse(new InputSource(reader));
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        
        return doc;
    }                 

	@Override
	public boolean isKeyLonger(Map map)
	{
		// A null or empty map is never longer.
		if (map == null || map.isEmpty()) {
			return false;
		}

		String class1 = (String)map.get(class1Key);
		String class2 = (String)map.get(class2Key);
		String class3 = (String)map.get(class3Key);
		String objectValue = (String)map.get(objectValueKey);

		String value = null;
		try {
			// Finds the stored row with the same three class values as the new key.
			value = dataAccess.selectObjectValueByThreeKeys(connection, class1, class2, class3);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// No stored row means any new key counts as longer. An SQLException also leaves value
		// null, so a failed lookup is treated the same way.
		if (value == null) {
			return true;
		} else {
			Map oldMap = getDecryptDataMap(value);
			String oldExpiry = (String)oldMap.get(expiryDateKey);
			Map newMap = getDecryptDataMap(objectValue);
			String newExpiry = (String)newMap.get(expiryDateKey);
			// Compares only the two expiry dates. Machine id and class values are not checked.
			return isLonger(oldExpiry, newExpiry);
		}
	}
	
	@Override
	public boolean cleanLicense(){
		try{
			// Every row except SERVER-MID is examined, so the stored machine id is never removed
			// here.
			List listAll = dataAccess.selectAllExceptServerMid(connection);
			for (int i = 0; i < listAll.size(); i++) {
				Map map = (Map)listAll.get(i);
				String class1 = (String)map.get(class1Key);
				String class2 = (String)map.get(class2Key);
				String class3 = (String)map.get(class3Key);
				String objectValue = (String)map.get(valueKey);
				Map oldMap = getDecryptDataMap(objectValue);
				String expiry = (String)oldMap.get(expiryDateKey);
	            // An expired row is deleted using its three class values, which removes every row
	            // sharing them.
	            if(isExpiry(expiry)){
	            	dataAccess.deleteByClass1To3(connection,class1,class2,class3);
	            }

			}
			
			// Plugin keys are cleaned only after all database rows are done. An SQLException from
			// either step makes the whole method return false.
			cleanPluginLicense();
			return true;
		}catch(SQLException e){
				e.printStackTrace();
	            return false;
		}
		
	}
	
	/**
	 * Skipped entirely when LicenseUtil cannot be built. Each key is decrypted and its "exp" field
	 * tested. A failure on one key is printed and the loop moves on.
	 */
	private void cleanPluginLicense() throws SQLException {
        LicenseUtil util = null;
        String licensePath = LogFileWriter.logDir;
        try
        {
            util = new LicenseUtil(urlContent, new File(licensePath, "lib/license.jar").getAbsolutePath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(util == null)
            return;
        // Each returned map holds an "id" and an encrypted "key".
        List licenseKeys = dataAccess.selectPluginLicenses(connection);
        for (Iterator iterator = licenseKeys.iterator(); iterator.hasNext();)
        {
        	Map map = (Map)iterator.next();
			String id = (String)map.get("id");
			String licenseKey = (String)map.get("key");
        	
			try {
				String decripted = util.decryptMessage(licenseKey);
				Map m = util.parseLicenseToMap( decripted );
				// The plugin key uses its own "exp" field rather than expiry-date, but the same
				// isExpiry rules apply.
				String expiry = (String)m.get("exp");
				if(isExpiry(expiry)){
					// The key is cleared by id, not deleted by class values.
					dataAccess.clearPluginLicense(connection, id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        }
    }

	@Override
	public int getLicenseBrokerCount() {
		// Always 0. No record is read.
		return 0;
	}

	@Override
	public int getLicenseStreamJobCount() {
		// Always 0. No record is read.
		return 0;
	}

	@Override
	public boolean isSameMID(Map map) {
		if (map==null || map.isEmpty())
			return false;
		// The key to test is in objectvalue, the same shape isKeyLonger receives.
		String hexData = (String)map.get(objectValueKey);	
		Map numofjobMap = getDecryptDataMap(hexData);
		String server_mid = (String)numofjobMap.get(serverMidKey);
        String licenseType = (String)numofjobMap.get(licenseTypeKey);
		if (!"testing".equals(licenseType))
        {
            // Compared against the live machine id, not the stored one, so a key can be checked
            // before any SERVER-MID row exists.
            String dbServerMid =getActualServerMid();
            if (server_mid.equals(dbServerMid))
            {
                return true;
            }
            else
            {
                return false;
            }
        }		
		// A testing key matches any machine.
		return true;
	}

	@Override
	public boolean isPermanentLicense() {
		// Only the server record's expiry decides. Job, agent, plugin and module rows are not
		// consulted.
		Map serverControlMap = this.getServerContorlValueMap();
        if (serverControlMap == null)
        {
        	Logger.logError(this.getClass(),"No license.");
            return false; 
        }
          
        String expiry = (String)serverControlMap.get(expiryDateKey);
        if (expiry == null || expiry.isEmpty())
        {
        	Logger.logError(this.getClass(), "Server contorl expiry date error.");
            return false;
        }
        if("permanent".equals(expiry))
        {
        	return true; 
        }
		return false;
	}

	@Override
	public boolean isPOCKey() {
		// Always false. No record is read.
		return false;
	}
	
	
	@Override
	public String getAllLicenseStatus(List keyList)
    {
        // The records come from LicenseRecords, built from this instance and the given key list,
        // not from the database lists used by the other report.
        LicenseRecords licenseRecords = new LicenseRecords(this, keyList); 
        Map serverMap = licenseRecords.getServerControl();
        List jobMapList = licenseRecords.getJobLicenses();
        List agentMapList = licenseRecords.getAgentLicenses();
        List pluginMapList = licenseRecords.getPluginLicenses();
        List moduleMapList = licenseRecords.getModuleLicenses();

        StringBuffer strBuf = new StringBuffer();
        strBuf.append("================================================================================").append("\n");
        
        // A null or empty server map leaves the server section out; only the machine id line is
        // written.
        if (serverMap == null || serverMap.size() == 0) {
        	strBuf.append("    Machine ID ...... [").append(licenseRecords.getServerMid()).append("]\n");
        } else {
	        String mid = (String)serverMap.get(serverMidKey);
	        String expiry = (String)serverMap.get(expiryDateKey);
	        String type = (String)serverMap.get(licenseTypeKey);
	        strBuf.append("  * JCS Server License *").append("\n");
	        strBuf.append("    Machine ID ...... [").append(mid).append("]\n");
	        strBuf.append("    Expiry Date ..... [").append(expiry).append("]\n");
	        strBuf.append("    License Type .... [").append(type).append("]\n");
	        strBuf.append("\n");
        }
             
        // Each section is written only when its list is non-empty. Unlike the other report, no
        // import dates are printed.
        if (jobMapList != null && jobMapList.size() != 0) {
            strBuf.append("  * JCS Server License Job Limitation *").append("\n");
            for (int i = 0; i < jobMapList.size(); i++)
            {
                Map pluginMap = (Map) jobMapList.get(i);
                String jobCount = (String)pluginMap.get(jobCountKey);
                String typeTmp = (String)pluginMap.get(licenseTypeKey);
                String expiryTmp = (String)pluginMap.get(expiryDateKey);
                // -1 is printed as "unlimited", as in the database report.
                if("-1".equals(jobCount))
                    jobCount = "unlimited";
                strBuf.append("    " + getNumberStr(i+1) + ". Expiry Date [").append(expiryTmp).append("] License Type [").append(typeTmp).append("] Limitation [").append(jobCount).append("]\n");
            }
            strBuf.append("\n");
        }
        
        if (agentMapList != null && agentMapList.size() != 0) {
            strBuf.append("  * JCS Agent License *").append("\n");
            for (int i = 0; i < agentMapList.size(); i++)
            {
                Map agentMap = (Map) agentMapList.get(i);
                String typeTmp = (String)agentMap.get(licenseTypeKey);
                String expiryTmp = (String)agentMap.get(expiryDateKey);
                String agentCount = (String)agentMap.get(agentCountKey);
                strBuf.append("    " + getNumberStr(i+1) + ". Expiry Date [").append(expiryTmp).append("] License Type [").append(typeTmp).append("] Number [").append(agentCount).append("]\n");
            }
            strBuf.append("\n");
        }

        if (pluginMapList != null && pluginMapList.size() != 0) {
            strBuf.append("  * Plugin License *").append("\n");
            for (int i = 0; i < pluginMapList.size(); i++)
            {
                Map pluginMap = (Map) pluginMapList.get(i);
                String typeTmp = (String)pluginMap.get(licenseTypeKey);
                String expiryTmp = (String)pluginMap.get(expiryDateKey);
                // Plugin and module names are read from the "class2" entry of each record map.
                // Only plugin names are mapped for display.
                String pluginName = (String)pluginMap.get("class2");
                strBuf.append("    " + getNumberStr(i+1) + ". Expiry Date [").append(expiryTmp).append("] License Type [").append(typeTmp).append("] Plugin Name [").append(ProductNameMapper.mapProductName(pluginName)).append("]\n");
            }
            strBuf.append("\n");
        }

        if (moduleMapList != null && moduleMapList.size() != 0) {
            strBuf.append("  * Module License *").append("\n");
            for (int i = 0; i < moduleMapList.size(); i++)
            {
                Map moduleMap = (Map) moduleMapList.get(i);
                String typeTmp = (String)moduleMap.get(licenseTypeKey);
                String expiryTmp = (String)moduleMap.get(expiryDateKey);
                String moduleName = (String)moduleMap.get("class2");
                strBuf.append("    " + getNumberStr(i+1) + ". Expiry Date [").append(expiryTmp).append("] License Type [").append(typeTmp).append("] Module Name [").append(moduleName).append("]\n");
            }
            strBuf.append("\n");
        }
        
        // The closing rule is written even when every section was skipped.
        strBuf.append("================================================================================").append("\n");
        return strBuf.toString();
    }
}
