/*
 * Turns a product distribution archive or an installed directory into an API dump file.
 * dumpDistribution unzips to a fresh temporary directory, hands it to dumpInstallation, and then
 * deletes the directory even when dumping fails; deletion errors are swallowed. dumpInstallation
 * asks each generator in a fixed order and runs only the first one that supports the directory.
 * When none does, it returns without writing anything.
 */
package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.apidump.emerald.EmeraldCustomerBuildDumpGenerator;
import com.elnovio.apidiff.apidump.ferrite.FerriteCustomerBuildDumpGenerator;
import com.elnovio.apidiff.apidump.preemerald.PreEmeraldCustomerBuildDumpGenerator;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableList;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;
import com.elnovio.apidiff.shaded.com.google.common.io.InputSupplier;
import com.elnovio.apidiff.util.FileUtil;
import com.elnovio.apidiff.util.ZipUtil;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class APIDumpUtil {

  /**
   * The list order matters because the first generator that supports a directory wins.
   */
  private static final List<CustomerBuildDumpGenerator> _dumpGenerators = ImmutableList.of(
      new FerriteCustomerBuildDumpGenerator(),
      new EmeraldCustomerBuildDumpGenerator(),
      new PreEmeraldCustomerBuildDumpGenerator()
  );

  public static void dumpDistribution(String productCode, InputSupplier<InputStream> distFile, File outputFile, String mem) throws Exception {
    File tempDir = Files.createTempDir();
    UpgradeDiffLogger.TEST.info("apidump: unzipping to " + tempDir);
    try {
      ZipUtil.unzip(distFile, tempDir);
      dumpInstallation(productCode, tempDir, outputFile, mem);
    } finally {
      try {
        FileUtil.deleteRecursive(tempDir);
      } catch (Exception e) {}
    }
  }

  public static void dumpInstallation(String productCode, File appDir, File outputFile, String mem) throws Exception {
    for (CustomerBuildDumpGenerator generator : _dumpGenerators) {
      if (generator.isSupported(appDir)) {
        UpgradeDiffLogger.TEST.info("Using " + generator.getClass().getSimpleName() + " to generate dump...");
        // Each run gets its own new temporary status file. Its path goes to the generator, and the
        // file is removed afterwards whether the dump succeeds or not.
        File statusFile = File.createTempFile("dump-", ".flag");
        try {
          generator.createDump(appDir, productCode, outputFile, statusFile, mem);
        } finally {
          if (statusFile.exists()) {
            try {
              FileUtil.deleteRecursive(statusFile);
            } catch (Throwable t) {
              UpgradeDiffLogger.TEST.warn("Unable to delete: {}", statusFile, t);
            }
          }
        }
        // Later generators are not tried once one has run.
        return;
      }
    }
  }
}
