/*
 * Implements the server license contract by forwarding most queries to a native library reached
 * through LicenseLoader.licenseLib, a static handle shared by every instance. The full constructor
 * sets the static plugin and log directories, then calls GetLicenseInstance unless
 * LicenseLoader.loaded is already set. Later calls read counts, expiry, machine id and status from
 * that native state. Each forwarding method logs the exception message and returns a neutral value
 * (false, 0 or empty string) when the library is absent or the call throws. Members not backed by
 * the library return fixed values.
 */
package com.lanmeren.license;

import com.lanmeren.license.customize.License3CustomizeProvider;
import com.lanmeren.license.util.LicenseUtil;
import com.lanmeren.license.log.LogFileWriter;
import com.lanmeren.license.log.Logger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCSServerLicense2
implements IJCSServerLicense {
    /**
     * Instance-owned formatter, used only to turn the constructor's log date into the text passed
     * to the native library.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String licenseDate;
    private String serverMid = "";
    LibLicense library;
    /**
     * Shared singleton from LicenseUtil, consulted only by checkLicenseMulticast.
     */
    private LicenseUtil multicastChecker = LicenseUtil.getInstance();

    public JCSServerLicense2() throws Exception {
    }

    /**
     * Sets the static plugin and log directories, which affects every other instance, and picks up
     * the shared library handle without initializing it; GetLicenseInstance is not called on this
     * path.
     */
    public JCSServerLicense2(String pluginDir, String logDir) throws Exception {
        try {
            License3CustomizeProvider.pluginDir = pluginDir;
            LogFileWriter.logDir = logDir;
            this.library = LicenseLoader.licenseLib;
            return;
        }
        catch (Exception error) {
            Logger.logError(this.getClass(), "Error loading License library");
            throw new Exception(error);
        }
    }

    public JCSServerLicense2(String serverMid, String pluginDir, String logDir) throws Exception {
        // Defaults the log date to the current time and syncSearch to 0.
        this(serverMid, pluginDir, logDir, new Date(), 0);
    }

    public JCSServerLicense2(String serverMid, String pluginDir, String logDir, Date logDate, int syncSearch) throws Exception {
        try {
            this.serverMid = serverMid;
            License3CustomizeProvider.pluginDir = pluginDir;
            LogFileWriter.logDir = logDir;
            this.licenseDate = this.dateFormat.format(logDate);
            this.library = LicenseLoader.licenseLib;
            // Skips native setup when no library was loaded or an earlier instance already
            // initialized it. Only a nonzero result sets loaded, so after a failure (result 0) the
            // next instance built this way tries again.
            if (this.library == null || LicenseLoader.loaded) {
                return;
            }
            // JNA passes arguments by position: log directory, formatted date, server mid, then
            // syncSearch.
            int ret = this.library.GetLicenseInstance(logDir, this.licenseDate, serverMid, syncSearch);
            if (ret != 0) {
                LicenseLoader.loaded = true;
            } else {
                Logger.logError(this.getClass(), "Check License error");
            }
        }
        catch (Exception error) {
            Logger.logError(this.getClass(), "Error loading License library");
            throw new Exception(error);
        }
    }

    @Override
    public boolean checkLicenseMulticast() {
        // Expiry is checked first, so an expired license fails without contacting the multicast
        // checker; with no library, the empty uid is still passed on.
        boolean isExpired = this.getJCSServerLicenseExpireV5();
        String uid = "";
        if (isExpired) {
            return false;
        }
        if (this.library != null) {
            uid = this.library.GetLicenseUID();
        }
        try {
            return this.multicastChecker.isLicenseValid(uid);
        }
        catch (Exception e) {
            Logger.logError(this.getClass(), e.getMessage());
            return false;
        }
    }

    @Override
    public boolean getJCSServerLicenseExpire() {
        return true;
    }

    /**
     * Only a native result of exactly 1 means expired; any other value, a missing library or an
     * exception reads as not expired.
     */
    @Override
    public boolean getJCSServerLicenseExpireV5() {
        try {
            if (this.library == null) {
                return false;
            }
            if (this.library.GetJCSServerLicenseExpireV5() == 1) {
                return true;
            }
        }
        catch (Exception e) {
            Logger.logError(this.getClass(), e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Returns 0 both when nothing is licensed and when the library is missing or throws, so
     * callers cannot tell these apart.
     */
    @Override
    public int getLicenseAgentCount(boolean useCache) {
        try {
            if (this.library == null) {
                return 0;
            }
            return this.library.GetLicenseAgentCount();
        }
        catch (Exception e) {
            Logger.logError(this.getClass(), e.getMessage());
            return 0;
        }
    }

    @Override
    public int getLicenseJobCount() {
        try {
            if (this.library == null) {
                return 0;
            }
            return this.library.GetLicenseJobCount();
        }
        catch (Exception e) {
            Logger.logError(this.getClass(), e.getMessage());
            return 0;
        }
    }

    /**
     * Not backed by the library: each call returns a new, empty map.
     */
    @Override
    public Map getLicenseDMPlugin() {
        HashMap<String, String> plugins = new HashMap<String, String>();
        return plugins;
    }

    @Override
    public String getDBServerMid() {
        return "";
    }

    @Override
    public String getActualServerMid() {
        try {
            if (this.library == null) {
                return "";
            }
            return this.library.GetActualServerMid();
        }
        catch (Exception e) {
            Logger.logError(this.getClass(), e.getMessage());
            return "";
        }
    }

    /**
     * True only when the native check returns exactly 1.
     */
    @Override
    public boolean checkLicenseMid() {
        try {
            if (this.library == null) {
                return false;
            }
            if (this.library.CheckLicenseMid() == 1) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            Logger.logError(this.getClass(), e.getMessage());
            return false;
        }
    }

    @Override
    public void scrambleJobAndAgent(String agentUid, String random) {
    }

    @Override
    public Map getModuleLicenses() {
        HashMap<String, Object> module = new HashMap<String, Object>();
        return module;
    }

    @Override
    public Map getModuleDetailLicenses(String module) {
        return new HashMap<String, String>();
    }

    @Override
    public Map getModuleDetailLocalLicenses(String module) {
        return new HashMap<String, String>();
    }

    /**
     * Passes the native status text through unchanged; an empty string signals a missing library
     * or a failed call.
     */
    @Override
    public String getAllLicenseStatus() {
        try {
            if (this.library == null) {
                return "";
            }
            return this.library.GetAllLicenseStatus();
        }
        catch (Exception e) {
            Logger.logError(this.getClass(), e.getMessage());
            return "";
        }
    }

    @Override
    public String randomEncrypto(String text, boolean decrypt) {
        return "";
    }

    @Override
    public String getJCSServerLicenseMode() {
        return "L";
    }

    @Override
    public boolean isKeyLonger(Map agent) {
        return false;
    }

    @Override
    public boolean cleanLicense() {
        return true;
    }

    @Override
    public int getLicenseBrokerCount() {
        return 0;
    }

    @Override
    public int getLicenseStreamJobCount() {
        return 0;
    }

    @Override
    public boolean isSameMID(Map agent) {
        return false;
    }

    /**
     * Inverted test: any CheckLicenseTrial result other than 1 counts as permanent, while a
     * missing library or an exception yields false.
     */
    @Override
    public boolean isPermanentLicense() {
        try {
            if (this.library == null) {
                return false;
            }
            if (this.library.CheckLicenseTrial() != 1) {
                return true;
            }
        }
        catch (Exception e) {
            Logger.logError(this.getClass(), e.getMessage());
            return false;
        }
        return false;
    }

    @Override
    public boolean isPOCKey() {
        return false;
    }

    @Override
    public String getAllLicenseStatus(List licenseList) {
        return "not support.";
    }
}
