/*
 * Sorts decrypted license rows into buckets for the caller. Each input map must carry class1,
 * class2 and an encrypted objectvalue. The constructor decrypts the value through the owning
 * JCSServerLicense, merges the result into the same map, and files the map under server control,
 * job, agent, plugin or module licenses. Getters hand back the internal collections directly.
 */
package com.lanmeren.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LicenseRecords {
    final JCSServerLicense license;

    public LicenseRecords(JCSServerLicense license, List records) {
        this.license = license;
        this.serverControl = new HashMap();
        this.jobLicenses = new ArrayList();
        this.agentLicenses = new ArrayList();
        this.pluginLicenses = new ArrayList();
        this.moduleLicenses = new ArrayList();
        this.serverMid = "";
        // Merge the decrypted key/value pairs into each record and group it by its class.
        for (Map singleRecord : (List<Map>) records) {
            String class1 = (String)singleRecord.get("class1");
            String class2 = (String)singleRecord.get("class2");
            String encryptedValue = (String)singleRecord.get("objectvalue");
            // Decrypted entries are added to the caller's own map, so the input list is modified;
            // class1 and class2 were read before the merge, so decrypted keys with those names do
            // not change the branch taken.
            Map objectValue = license.getDecryptDataMap(encryptedValue);
            singleRecord.putAll(objectValue);
            this.captureServerMid(singleRecord);
            if ("SERVER-CONTROL".equals(class1)) {
                // Job-count rows are kept as separate entries; every other SERVER-CONTROL row is
                // flattened into one map, where a later row's key replaces an earlier one's.
                if ("NUMBER-OF-JOB".equals(class2)) {
                    this.jobLicenses.add(singleRecord);
                    continue;
                }
                this.serverControl.putAll(singleRecord);
                continue;
            }
            if ("AGENT-CONTROL".equals(class1)) {
                this.agentLicenses.add(singleRecord);
                continue;
            }
            if ("PLUGIN-CONTROL".equals(class1)) {
                this.pluginLicenses.add(singleRecord);
                continue;
            }
            // Rows with any other class1 are dropped without error.
            if ("MODULE-CONTROL".equals(class1)) {
                this.moduleLicenses.add(singleRecord);
            }
        }
    }

    /**
     * The first nonempty server-mid in list order wins; later records cannot change it.
     */
    private void captureServerMid(Map record) {
        if (!this.serverMid.isEmpty()) {
            return;
        }
        String mid = (String)record.get("server-mid");
        if (mid == null || mid.isEmpty()) {
            return;
        }
        this.serverMid = mid;
    }

    public String getServerMid() {
        return this.serverMid;
    }

    public Map getServerControl() {
        return this.serverControl;
    }

    public List getJobLicenses() {
        return this.jobLicenses;
    }

    public List getAgentLicenses() {
        return this.agentLicenses;
    }

    public List getPluginLicenses() {
        return this.pluginLicenses;
    }

    public List getModuleLicenses() {
        return this.moduleLicenses;
    }

    private Map serverControl = null;
    private List jobLicenses = null;
    private List agentLicenses = null;
    private List pluginLicenses = null;
    private List moduleLicenses = null;
    private String serverMid = "";
}
