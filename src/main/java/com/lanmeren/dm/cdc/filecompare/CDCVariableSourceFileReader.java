/*
 * Declares an empty class with no fields or methods.
 */
package com.lanmeren.dm.cdc.filecompare;

public class CDCVariableSourceFileReader {

}
