// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Facts about the logged-on system; toString lists them one per line.
 */
public interface JCoAttributes
{
}
