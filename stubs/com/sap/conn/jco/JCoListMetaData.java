// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * Layout of a function's import, export or table parameter list.
 */
public interface JCoListMetaData extends JCoMetaData
{
}
