/*
 * Comparator over license maps keyed by their "expiry-date" string, for sorting lists of license
 * records; compare casts both arguments to Map, so any other element type throws
 * ClassCastException.
 */
package com.lanmeren.license;

import java.util.Comparator;
import java.util.Map;

class LicenseExpiryComparator
implements Comparator {
    final JCSServerLicense license;

    LicenseExpiryComparator(JCSServerLicense license) {
        this.license = license;
    }

    // Permanent licenses first, then by expiry date, latest first.
    public int compareExpiry(Map license1, Map license2) {
        String expiryDate1 = (String)license1.get("expiry-date");
        String expiryDate2 = (String)license2.get("expiry-date");
        if ("permanent".equals(expiryDate1) && !"permanent".equals(expiryDate2)) {
            return -1;
        }
        if (!"permanent".equals(expiryDate1) && "permanent".equals(expiryDate2)) {
            return 1;
        }
        if ("permanent".equals(expiryDate1) && "permanent".equals(expiryDate2)) {
            return 0;
        }
        // Dated entries compare as plain strings with the arguments swapped for descending order.
        // This matches date order only when all dates share one zero-padded layout, and a null
        // date reaching here throws NullPointerException.
        return expiryDate2.compareTo(expiryDate1);
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareExpiry((Map)first, (Map)second);
    }
}
