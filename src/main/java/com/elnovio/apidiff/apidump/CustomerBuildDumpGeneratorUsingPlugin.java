package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.api.InternalJavaDumpGenerator;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.base.Charsets;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;
import com.elnovio.apidiff.shaded.com.google.common.io.InputSupplier;
import com.elnovio.apidiff.shaded.com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Customer build Gosu definition generation helpers using the plugin system.
 */
public abstract class CustomerBuildDumpGeneratorUsingPlugin implements CustomerBuildDumpGenerator {

  /**
   * Every edit is recorded in changes as soon as it is made. The outer finally can then undo
   * whatever part of the setup succeeded, even when a later step throws.
   */
  public void createDump(File installationDir, String productCode, File outputFile, File stateFile, String mem) throws Exception {
    List<ConfigurationChange> changes = Lists.newArrayList();
    // Create the dump
    try {
      // configureMemory must not receive null, hence the guard.
      if (mem != null) configureMemory(changes, installationDir, mem);
      addUpgradeDiffToServerClasspath(changes, installationDir);
      addPlugin(changes, installationDir, outputFile, stateFile);

      Process process = startServer(installationDir, productCode);

      try {
        // However the wait ends, the finally block below stops the server before the configuration
        // is restored.
        InternalJavaDumpGenerator.waitForDump(stateFile, process, getTimeoutInMinutes());
      } finally {
        UpgradeDiffLogger.TEST.info("The server configuration was modified to create api dump file.");
        // A clean stop is tried first. destroy is only the fallback for a process that is still
        // alive.
        stopServerAndWait(installationDir, productCode);
        UpgradeDiffLogger.TEST.info("Terminate the server if it is alive.");
        try {
          process.destroy();
          process.waitFor();
        } catch (Throwable t) {
          UpgradeDiffLogger.TEST.info("Exception occurred on the server process destroy", t);
        }
        UpgradeDiffLogger.TEST.info("The server has been stopped.");
      }
    } finally {
      UpgradeDiffLogger.TEST.info("Undo the configuration changes.");
      // Changes are undone in reverse, so a file changed twice gets back its first backup last.
      for (ConfigurationChange change : Lists.reverse(changes)) {
        change.undo();
      }
    }

    UpgradeDiffLogger.TEST.info("Waiting 5 seconds for all processes termination.");
    // The fixed 5000 ms pause gives the stopped processes time to exit before the caller goes on.
    Thread.sleep(5000);
  }

  /**
   * Configure memory. Must not be called with {@code null}. Default implementation logs a warning.
   *
   * @param changes      a list to which to add a {@code ConfigurationChange} for any changes made.
   * @param installationDir installation directory of the application product.
   * @param mem      the memory spec. Must not be {@code null}.
   */
  protected void configureMemory(List<ConfigurationChange> changes, File installationDir, String mem) throws IOException {
    UpgradeDiffLogger.TEST.warn("Memory settings: '{}' will be ignored", mem);
  }

  /**
   * Return the timeout to wait for future completion of Dump operation.
   * @return timeout in minutes
   */
  protected abstract long getTimeoutInMinutes();

  protected abstract void addUpgradeDiffToServerClasspath(List<ConfigurationChange> changes, File installationDir) throws IOException;

  private void addPlugin(final List<ConfigurationChange> changes, File installationDir, File outputFile, File stateFile) throws IOException {
    UpgradeDiffLogger.TEST.info("Add the plugin to the configuration");
    String gwpFileName = "ApiDumpPlugin.gwp";
    // The template's {outputFile} and {stateFile} placeholders are replaced with absolute paths.
    // The server may run with a different working directory.
    String gwpTemplate = Resources.toString(
        Resources.getResource(CustomerBuildDumpGeneratorUsingPlugin.class, "plugin/" + gwpFileName),
        Charsets.UTF_8);
    gwpTemplate = gwpTemplate
        .replace("{outputFile}", outputFile.getAbsolutePath())
        .replace("{stateFile}", stateFile.getAbsolutePath());

    File configurationDir = new File(installationDir, "modules/configuration");
    // Registering the plugin here, and adding its Gosu source below, is what makes the started
    // server write the dump.
    writeToFile(changes, gwpTemplate, new File(new File(configurationDir, "config/plugin/registry"), gwpFileName));

    InputSupplier<InputStream> gosuPluginSupplier = Resources.newInputStreamSupplier(
        Resources.getResource(CustomerBuildDumpGeneratorUsingPlugin.class, "plugin/ApiDumpPlugin.gs"));
    writeToFile(changes, gosuPluginSupplier, new File(configurationDir, "gsrc/com/elnovio/apidiff/internal/ApiDumpPlugin.gs"));
  }

  /**
   * Start the server process. Subclasses are responsible for launching the server
   * in such a way that the UpgradeDiff internal definition dump will be
   * created.
   *
   * @param installationDir installation directory of the application product of interest.
   * @param productCode     Application product code.
   * @return the server process.
   */
  protected abstract Process startServer(File installationDir, String productCode) throws IOException;

  /**
   * Stop the server process. Make best effort to cleanly shut down the server.
   *
   * @param installationDir installation directory of the application product of interest.
   * @param productCode     Application product code.
   * @return the stop process, which is waited for and then destroyed.
   */
  protected abstract Process stopServer(File installationDir, String productCode) throws IOException;

  private void stopServerAndWait(File installationDir, String productCode) {
    UpgradeDiffLogger.TEST.info("Stopping the server...");
    try {
      Process process = stopServer(installationDir, productCode);
      // This blocks until the stop command exits, with no timeout. Any failure is only logged, so
      // the caller's cleanup still runs.
      process.waitFor();
      process.destroy();
    } catch (Throwable t) {
      UpgradeDiffLogger.TEST.info("Exception occurred on the server stop", t);
    }
  }

  protected void writeToFile(final List<ConfigurationChange> changes, String content, File file) throws IOException {
    // The text is written as UTF-8 bytes.
    writeToFile(changes, ByteStreams.newInputStreamSupplier(content.getBytes(Charsets.UTF_8)), file);
  }

  protected void writeToFile(final List<ConfigurationChange> changes, InputSupplier<? extends InputStream> inputSupplier, final File file) throws IOException {
    File backupFile;
    if (file.exists()) {
      UpgradeDiffLogger.TEST.info("Modify file: {}", file);
      // Backups are named file.bak, then file.bak1, file.bak2 and so on. The first free name is
      // used, so backups left by earlier runs are never overwritten.
      for (int i = 0; ; i++) {
        File maybeBackupFile = new File(file.getParent(), file.getName() + ".bak" + (i > 0 ? i : ""));
        if (!maybeBackupFile.exists()) {
          backupFile = maybeBackupFile;
          //noinspection UnstableApiUsage
          Files.copy(file, backupFile);
          break;
        }
      }
    } else {
      UpgradeDiffLogger.TEST.info("Create file: {}", file);
      backupFile = null;
    }
    File parent = file.getParentFile();
    if (!parent.exists()) {
      // mkdirs returns false on failure, and that is turned into an exception.
      if (!parent.mkdirs()) {
        throw new IOException("Unable to create " + parent);
      }
    }
    // It's final so it can be used in the ConfigurationChange implementation.
    final File finalBackupFile = backupFile;
    // The undo deletes the written file, then moves the backup back if there was one. A file that
    // did not exist before is simply removed. Failures are logged, not thrown, so the rest of the
    // undo list still runs. It is registered before the copy, so a copy that fails partway is
    // undone too.
    changes.add(new ConfigurationChange() {
      public void undo() {
        UpgradeDiffLogger.TEST.info("Delete file: {}", file);
        if (!file.delete()) {
          UpgradeDiffLogger.TEST.info("Unable to delete file: {}", file);
        }
        if (finalBackupFile != null) {
          UpgradeDiffLogger.TEST.info("Restore file: {}", file);
          try {
            //noinspection UnstableApiUsage
            Files.move(finalBackupFile, file);
          } catch (IOException e) {
            UpgradeDiffLogger.TEST.warn("Unable to move: {} to {}", finalBackupFile, file, e);
          }
        }
      }
    });
    //noinspection UnstableApiUsage
    Files.copy(inputSupplier, file);
  }

  protected interface ConfigurationChange {
    void undo();
  }
}
