/*
 * JNA mapping whose methods bind by name to functions of a native license library;
 * JCSServerLicense2 reads a result of 1 from the check and expiry functions as yes, and a nonzero
 * GetLicenseInstance as success.
 */
package com.lanmeren.license;

import com.sun.jna.Library;

public interface LibLicense extends Library {
    int ImportLicense(String licenseId, String licenseData, String serverMid);

    int GetLicenseInstance(String logPath, String mid, String server, int timeout);

    int CheckLicenseMid();

    int GetJCSServerLicenseExpireV5();

    int GetLicenseJobCount();

    int CheckLicenseTrial();

    void CloseConnection();

    int GetLicenseAgentCount();

    String GetLicenseUID();

    String GetAllLicenseStatus();

    String GetActualServerMid();
}
