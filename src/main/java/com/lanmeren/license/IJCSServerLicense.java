/*
 * Declares what callers can ask of a server license: expiry checks, licensed counts of agents,
 * jobs, brokers and stream jobs, machine-id checks, module and plugin license maps, and the
 * license mode. The three constants are the mode codes, and JCSServerLicense2's
 * getJCSServerLicenseMode returns the same "L" as LICENSE_MODE.
 */
package com.lanmeren.license;

import java.util.List;
import java.util.Map;

public interface IJCSServerLicense {
    public static final String PERMANENT_MODE = "P";
    public static final String EVALUATION_MODE = "E";
    public static final String LICENSE_MODE = "L";

    public String getAllLicenseStatus();

    public boolean checkLicenseMulticast();

    public boolean getJCSServerLicenseExpire();

    public boolean getJCSServerLicenseExpireV5();

    public int getLicenseAgentCount(boolean useCache);

    public int getLicenseJobCount();

    public Map getLicenseDMPlugin();

    public String getDBServerMid();

    public String getActualServerMid();

    public boolean checkLicenseMid();

    public void scrambleJobAndAgent(String failoverEvent, String mode);

    public Map getModuleLicenses();

    public Map getModuleDetailLicenses(String module);

    public Map getModuleDetailLocalLicenses(String module);

    public String randomEncrypto(String data, boolean encrypt);

    public String getJCSServerLicenseMode();

    public boolean isKeyLonger(Map licenseMap);

    public boolean cleanLicense();

    public int getLicenseBrokerCount();

    public int getLicenseStreamJobCount();

    public boolean isSameMID(Map licenseMap);

    public boolean isPermanentLicense();

    public boolean isPOCKey();

    /**
     * Overload that takes a list of licenses; JCSServerLicense2 does not support it and returns
     * the fixed text "not support.".
     */
    public String getAllLicenseStatus(List licenseList);
}
