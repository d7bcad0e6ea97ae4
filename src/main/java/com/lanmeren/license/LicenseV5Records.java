/*
 * Buckets decrypted license rows like LicenseRecords, but adds separate lists for stream-job and
 * broker licenses and a merged map for stream-data module settings. Each record's encrypted
 * objectvalue is decrypted through the owning JCSServerLicense and merged into that same map
 * before the map is classified. The getters return the live internal collections, so a caller's
 * changes show up for every later reader.
 */
package com.lanmeren.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LicenseV5Records {
    final JCSServerLicense license;

    public LicenseV5Records(JCSServerLicense license, List records) {
        this.license = license;
        this.serverControl = new HashMap();
        this.streamDataControl = new HashMap();
        this.jobLicenses = new ArrayList();
        this.streamJobLicenses = new ArrayList();
        this.agentLicenses = new ArrayList();
        this.brokerLicenses = new ArrayList();
        this.pluginLicenses = new ArrayList();
        this.moduleLicenses = new ArrayList();
        this.serverMid = "";
        // Merge the decrypted key/value pairs into each record and group it by its class.
        for (Map singleRecord : (List<Map>) records) {
            String class1 = (String)singleRecord.get("class1");
            String class2 = (String)singleRecord.get("class2");
            String encryptedValue = (String)singleRecord.get("objectvalue");
            // The caller's maps are modified in place; class1 and class2 were read before the
            // merge, so decrypted keys with those names do not change which bucket the record
            // lands in.
            Map objectValue = license.getDecryptDataMap(encryptedValue);
            singleRecord.putAll(objectValue);
            this.captureServerMid(singleRecord);
            if ("SERVER-CONTROL".equals(class1)) {
                // Job and stream-job count rows each stay as separate list entries; all remaining
                // SERVER-CONTROL rows merge into one map, with later keys winning.
                if ("NUMBER-OF-JOB".equals(class2)) {
                    this.jobLicenses.add(singleRecord);
                    continue;
                }
                if ("NUMBER-OF-STREAMJOB".equals(class2)) {
                    this.streamJobLicenses.add(singleRecord);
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
            if ("MODULE-CONTROL".equals(class1)) {
                // A STREAM-DATA row lands in two places: it is merged into streamDataControl and
                // also appended to moduleLicenses.
                if ("STREAM-DATA".equals(class2)) {
                    this.streamDataControl.putAll(singleRecord);
                }
                this.moduleLicenses.add(singleRecord);
                continue;
            }
            // Only BROKER-CONTROL is left to handle; any other class1 is skipped.
            if (!"BROKER-CONTROL".equals(class1)) continue;
            this.brokerLicenses.add(singleRecord);
        }
    }

    /**
     * Keeps the first nonempty server-mid seen in list order across all classes, including rows
     * that are later skipped.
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

    public Map getStreamDataControl() {
        return this.streamDataControl;
    }

    public List getJobLicenses() {
        return this.jobLicenses;
    }

    public List getStreamJobLicenses() {
        return this.streamJobLicenses;
    }

    public List getAgentLicenses() {
        return this.agentLicenses;
    }

    public List getBrokerLicenses() {
        return this.brokerLicenses;
    }

    public List getPluginLicenses() {
        return this.pluginLicenses;
    }

    public List getModuleLicenses() {
        return this.moduleLicenses;
    }

    private Map serverControl = null;
    private Map streamDataControl = null;
    private List jobLicenses = null;
    private List streamJobLicenses = null;
    private List agentLicenses = null;
    private List brokerLicenses = null;
    private List pluginLicenses = null;
    private List moduleLicenses = null;
    private String serverMid = "";
}
