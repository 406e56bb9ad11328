/*
 * A dump generator for one product layout: isSupported tests a directory, and createDump writes
 * the dump.
 */
package com.elnovio.apidiff.apidump;

import java.io.File;

public interface CustomerBuildDumpGenerator {
  boolean isSupported(File installationDir);

  void createDump(File installationDir, String productCode, File outputFile, File stateFile, String mem) throws Exception;
}
