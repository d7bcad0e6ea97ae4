package com.lanmeren.license;

import com.lanmeren.dm.file.nio.DMVarLenFileNIOReader;

/**
 * Test plug-in: a file reader that carries the licence annotation, so it loads only with a valid
 * licence.
 */
@DMLicenseCkeck(id = "TESTREADER")
public class LicensedReader extends DMVarLenFileNIOReader {
}
