/*
 * Runs parameterized reads and writes against the npt001 table, whose rows are keyed by class1,
 * class2 and class3 and carry an objectvalue and importdate, and against the pluginlicense table.
 * Each method works on an open Connection from the caller and does not close it. Reads turn each
 * row into a map under fixed keys such as "value", "class2" and "importdate", replacing null
 * columns with empty strings. Writes return the affected row count and commit themselves when the
 * connection is not in auto-commit mode. parseProperties is a separate helper for key=value text.
 */
package com.lanmeren.license;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseDatabase {
    /**
     * Shared by every read that returns an import date, so all dates come out in one layout
     * without milliseconds.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Rebuilds a Date from the epoch millis and formats it in the default time zone; a null
     * timestamp would throw, so callers substitute the current time first.
     */
    private String formatTimestamp(Timestamp ts) {
        return this.dateFormat.format(new Date(ts.getTime()));
    }

    /**
     * Reads only the first matching row. Returns null when no row matches, and an empty string
     * when the row exists but its objectvalue is null, so callers can tell a missing row from an
     * empty one.
     */
    public String selectObjectValue(Connection conn, String class1) throws SQLException {
        String sql = "SELECT objectvalue FROM public.npt001 WHERE class1 = ?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, class1);
        ResultSet rs = pstmt.executeQuery();
        if (rs.next()) {
            String objectValue = rs.getString(1);
            if (objectValue == null) {
                objectValue = "";
            }
            return objectValue;
        }
        return null;
    }

    /**
     * Like selectObjectValue but for a class1/class2 pair; a null importdate is reported as the
     * current time rather than left out, so a returned map always has both keys.
     */
    public Map selectValueWithImportDate(Connection conn, String class1, String class2) throws SQLException {
        String sql = "SELECT objectvalue, importdate FROM public.npt001 WHERE class1 = ? AND class2 = ?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, class1);
        pstmt.setString(2, class2);
        ResultSet rs = pstmt.executeQuery();
        if (rs.next()) {
            String objectValue = rs.getString(1);
            Timestamp importDate = rs.getTimestamp(2);
            if (objectValue == null) {
                objectValue = "";
            }
            if (importDate == null) {
                importDate = new Timestamp((new Date()).getTime());
            }
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            map.put("value", objectValue);
            map.put("importdate", formatTimestamp(importDate));
            return map;
        }
        return null;
    }

    /**
     * Looks up by class1 and class3 and also returns the class2 of the first matching row; returns
     * null when no row matches.
     */
    public Map selectByClass3(Connection conn, String class1, String class3) throws SQLException {
        String sql = "SELECT objectvalue, class2, importdate FROM public.npt001 WHERE class1 = ? AND class3 = ?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, class1);
        pstmt.setString(2, class3);
        ResultSet rs = pstmt.executeQuery();
        if (rs.next()) {
            String objectValue = rs.getString(1);
            String class2 = rs.getString(2);
            Timestamp importDate = rs.getTimestamp(3);
            if (objectValue == null) {
                objectValue = "";
            }
            if (class2 == null) {
                class2 = "";
            }
            if (importDate == null) {
                importDate = new Timestamp((new Date()).getTime());
            }
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            map.put("value", objectValue);
            map.put("class2", class2);
            map.put("importdate", formatTimestamp(importDate));
            return map;
        }
        return null;
    }

    /**
     * Exact three-key lookup with the same null contract as selectObjectValue.
     */
    public String selectObjectValueByThreeKeys(Connection conn, String class1, String class2, String class3) throws SQLException {
        String sql = "SELECT objectvalue FROM public.npt001 WHERE class1 = ? AND class2 = ? AND class3 = ?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, class1);
        pstmt.setString(2, class2);
        pstmt.setString(3, class3);
        ResultSet rs = pstmt.executeQuery();
        if (rs.next()) {
            String objectValue = rs.getString(1);
            if (objectValue == null) {
                objectValue = "";
            }
            return objectValue;
        }
        return null;
    }

    /**
     * Returns every row for class1 in the order the driver delivers them, or an empty list when
     * none match; each map has value, class2, class3 and importdate, with missing dates filled in
     * with the time of the call.
     */
    public List selectAllByClass1(Connection conn, String class1) throws SQLException {
        String sql = "SELECT class2, class3, objectvalue, importdate FROM public.npt001 WHERE class1 = ?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, class1);
        ResultSet rs = pstmt.executeQuery();
        ArrayList<HashMap<Object, Object>> result = new ArrayList<HashMap<Object, Object>>();
        while (rs.next()) {
            String class2 = rs.getString(1);
            String class3 = rs.getString(2);
            String objectValue = rs.getString(3);
            Timestamp importDate = rs.getTimestamp(4);
            if (objectValue == null) {
                objectValue = "";
            }
            if (class2 == null) {
                class2 = "";
            }
            if (class3 == null) {
                class3 = "";
            }
            if (importDate == null) {
                importDate = new Timestamp((new Date()).getTime());
            }
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            map.put("value", objectValue);
            map.put("class2", class2);
            map.put("class3", class3);
            map.put("importdate", formatTimestamp(importDate));
            result.add(map);
        }
        return result;
    }

    /**
     * Same shape as selectAllByClass1 but narrowed to one class2, so each map omits class2 and
     * carries class3.
     */
    public List selectByClass1And2(Connection conn, String class1, String class2) throws SQLException {
        String sql = "SELECT class3, objectvalue, importdate FROM public.npt001 WHERE class1 = ? AND class2 = ?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, class1);
        pstmt.setString(2, class2);
        ResultSet rs = pstmt.executeQuery();
        ArrayList<HashMap<Object, Object>> result = new ArrayList<HashMap<Object, Object>>();
        while (rs.next()) {
            String class3 = rs.getString(1);
            String objectValue = rs.getString(2);
            Timestamp importDate = rs.getTimestamp(3);
            if (objectValue == null) {
                objectValue = "";
            }
            if (class3 == null) {
                class3 = "";
            }
            if (importDate == null) {
                importDate = new Timestamp((new Date()).getTime());
            }
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            map.put("value", objectValue);
            map.put("class3", class3);
            map.put("importdate", formatTimestamp(importDate));
            result.add(map);
        }
        return result;
    }

    /**
     * Overwrites objectvalue on every row that shares class1, whatever its class2 and class3. The
     * commit covers all pending work on the connection, not only this statement; under auto-commit
     * the update is already committed.
     */
    public int updateByClass1(Connection conn, String class1, String objectValue) throws SQLException {
        String sql = "UPDATE public.npt001 SET objectvalue = ? WHERE class1 = ?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, objectValue);
        pstmt.setString(2, class1);
        int rowsAffected = pstmt.executeUpdate();
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
        return rowsAffected;
    }

    /**
     * The SQL binds the value first and then the keys, so the setString indexes differ from the
     * method's argument order.
     */
    public int updateByClass1And2(Connection conn, String class1, String class2, String objectValue) throws SQLException {
        String sql = "UPDATE public.npt001 SET objectvalue = ? WHERE class1 = ? AND class2 = ?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, objectValue);
        pstmt.setString(2, class1);
        pstmt.setString(3, class2);
        int rowsAffected = pstmt.executeUpdate();
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
        return rowsAffected;
    }

    /**
     * Targets one exact key triple; returns 0 when that triple is absent rather than inserting it.
     */
    public int updateByClass1To3(Connection conn, String class1, String class2, String class3, String objectValue) throws SQLException {
        String sql = "UPDATE public.npt001 SET objectvalue = ? WHERE class1 = ? AND class2 = ? AND class3 = ?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, objectValue);
        pstmt.setString(2, class1);
        pstmt.setString(3, class2);
        pstmt.setString(4, class3);
        int rowsAffected = pstmt.executeUpdate();
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
        return rowsAffected;
    }

    /**
     * Deletes every row for the class1/class2 pair regardless of class3 and returns how many were
     * removed.
     */
    public int deleteByClass1And2(Connection conn, String class1, String class2) throws SQLException {
        String sql = "DELETE FROM public.npt001 WHERE class1 = ? AND class2 = ?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, class1);
        pstmt.setString(2, class2);
        int rowsAffected = pstmt.executeUpdate();
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
        return rowsAffected;
    }

    public int deleteByClass1To3(Connection conn, String class1, String class2, String class3) throws SQLException {
        String sql = "DELETE FROM public.npt001 WHERE class1 = ? AND class2 = ? AND class3 = ?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, class1);
        pstmt.setString(2, class2);
        pstmt.setString(3, class3);
        int rowsAffected = pstmt.executeUpdate();
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
        return rowsAffected;
    }

    /**
     * Splits on newline, then on '='; only lines that split into exactly two parts are kept, with
     * key and value trimmed. For example, "a = b\r" gives a -> b, "a=b=c" is skipped as three
     * parts, and "a=" is skipped because split drops the trailing empty part. A later duplicate
     * key replaces an earlier one, and a null argument throws NullPointerException.
     */
    public Map parseProperties(String propertiesString) {
        HashMap<String, String> properties = new HashMap<String, String>();
        String[] parts = propertiesString.split("\n");
        for (String part : parts) {
            String[] keyValue = part.split("=");
            if (keyValue.length != 2) continue;
            properties.put(keyValue[0].trim(), keyValue[1].trim());
        }
        return properties;
    }

    /**
     * Leaves importdate out of the insert, so it takes the column's default; readers report a null
     * importdate as the current time.
     */
    public int insertRow(Connection conn, String class1, String class2, String class3, String objectValue) throws SQLException {
        String sql = "INSERT INTO public.npt001(class1, class2, class3, objectvalue) VALUES (?, ?, ?, ?);";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, class1);
        pstmt.setString(2, class2);
        pstmt.setString(3, class3);
        pstmt.setString(4, objectValue);
        int rowsAffected = pstmt.executeUpdate();
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
        return rowsAffected;
    }

    /**
     * Returns every row except SERVER-MID ones; rows whose class1 is NULL are dropped too, because
     * a comparison with NULL is never true in SQL. Maps here carry class1 but no importdate.
     */
    public List selectAllExceptServerMid(Connection conn) throws SQLException {
        String sql = "SELECT class1, class2, class3, objectvalue FROM public.npt001 WHERE class1 != 'SERVER-MID'";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        ResultSet rs = pstmt.executeQuery();
        ArrayList<HashMap<Object, Object>> result = new ArrayList<HashMap<Object, Object>>();
        while (rs.next()) {
            String class1 = rs.getString(1);
            String class2 = rs.getString(2);
            String class3 = rs.getString(3);
            String objectValue = rs.getString(4);
            if (objectValue == null) {
                objectValue = "";
            }
            if (class1 == null) {
                class1 = "";
            }
            if (class2 == null) {
                class2 = "";
            }
            if (class3 == null) {
                class3 = "";
            }
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            map.put("class1", class1);
            map.put("class2", class2);
            map.put("class3", class3);
            map.put("value", objectValue);
            result.add(map);
        }
        return result;
    }

    /**
     * SELECT * is read by position, so this relies on the plugin id being the table's first column
     * and the key its second. Rows with an empty or '*' key are left out.
     */
    public List selectPluginLicenses(Connection conn) throws SQLException {
        String sql = "SELECT * FROM pluginlicense WHERE licensekey != '' AND licensekey != '*'";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        ResultSet rs = pstmt.executeQuery();
        ArrayList<HashMap<Object, Object>> result = new ArrayList<HashMap<Object, Object>>();
        while (rs.next()) {
            String pluginId = rs.getString(1);
            String licenseKey = rs.getString(2);
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            map.put("id", pluginId);
            map.put("key", licenseKey);
            result.add(map);
        }
        return result;
    }

    /**
     * Blanking the key removes the plugin from selectPluginLicenses results; an unknown id updates
     * nothing and returns 0.
     */
    public int clearPluginLicense(Connection conn, String pluginId) throws SQLException {
        String sql = "UPDATE pluginlicense SET licensekey = '' WHERE pluginid = ?;";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, pluginId);
        int rowsAffected = pstmt.executeUpdate();
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
        return rowsAffected;
    }
}
