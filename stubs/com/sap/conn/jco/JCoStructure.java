// Stand-in for SAP JCo (no registry serves it): only the members this project calls.
package com.sap.conn.jco;

/**
 * One record of fields.
 */
public interface JCoStructure extends JCoRecord
{
}
