/*
 * Ferrite customer builds are recognised by modules/configuration/build.gradle and are driven
 * through the gwb wrapper run from the installation directory. The reflection code is put on the
 * classpath by appending a dependencies block that points at this tool's jar, and the heap size is
 * set by prepending an assignment to the same build.gradle. Each rewrite goes through the
 * inherited writeToFile together with the changes list.
 */
package com.elnovio.apidiff.apidump.ferrite;

import com.elnovio.apidiff.api.InternalJavaDumpGenerator;
import com.elnovio.apidiff.apidump.CustomerBuildDumpGeneratorUsingPlugin;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.base.Charsets;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;
import com.elnovio.apidiff.shaded.org.apache.commons.lang.SystemUtils;
import com.elnovio.apidiff.util.CmdLineUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Extract API information from Ferrite customer builds using "internal Java" reflection.
 * <p/>
 * This class automatically modifies the provided installation to allow API reflection; in fact, we add a dependency
 * on UpgradeDiff to the configuration's build.gradle and then ask Gradle to start the customer's server.
 */
public class FerriteCustomerBuildDumpGenerator extends CustomerBuildDumpGeneratorUsingPlugin {

  @Override
  public boolean isSupported(File installationDir) {
    return getConfigurationBuildGradle(installationDir).exists();
  }

  private File getConfigurationBuildGradle(File installationDir) {
    return new File(installationDir, "modules/configuration/build.gradle");
  }

  @Override
  protected Process startServer(File installationDir, String productCode) throws IOException {
    // The product code is not used here; the same gwb wrapper and runServer task serve every
    // product.
    return runOnServer(installationDir, "runServer", false);
  }

  @Override
  protected Process stopServer(File installationDir, String productCode) throws IOException {
    return runOnServer(installationDir, "stopServer", true);
  }

  @Override
  protected long getTimeoutInMinutes() {
    return 30;
  }

  /**
   * With skipCompile the Gradle compile task is excluded via -x; for stopping on a non-Windows
   * host the arguments are sh gwb -x compile -Denv=h2mem stopServer.
   */
  private Process runOnServer(File installationDir, String command, boolean skipCompile) throws IOException {
    List<String> args = Lists.newArrayList();
    if (SystemUtils.IS_OS_WINDOWS) {
      args.add("cmd.exe");
      args.add("/c");
      args.add("gwb.bat");
    } else {
      args.add("sh");
      args.add("gwb");
    }
    if (skipCompile) {
      args.add("-x");
      args.add("compile");
    }
    args.add("-Denv=h2mem");
    args.add(command);
    return CmdLineUtil.createAndStartProcess(installationDir, System.out, Iterables.toArray(args, String.class));
  }

  @Override
  protected void addUpgradeDiffToServerClasspath(List<ConfigurationChange> changes, File installationDir) throws IOException {
    UpgradeDiffLogger.TEST.info("Prepare the repository");
    String selfPath = URLDecoder.decode(InternalJavaDumpGenerator.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
    if (!selfPath.endsWith(".jar")) {
      throw new IllegalArgumentException("'" + selfPath + "' is not a jar file and cannot be added to the customer build repository");
    }

    File buildGradle = getConfigurationBuildGradle(installationDir);
    // The appended block has no newline before its closing brace, so with a jar at /t/u.jar the
    // file ends with compile files('/t/u.jar')}; selfPath is inserted unquoted, so a path
    // containing a single quote would break the Groovy string.
    String newBuildGradleContent = new StringBuilder()
      .append(Files.toString(buildGradle, Charsets.UTF_8)).append("\n")
      .append("dependencies {\n")
      .append("  compile files('").append(selfPath).append("')")
      .append("}")
      .toString();
    writeToFile(changes, newBuildGradleContent, buildGradle);
  }

  @Override
  protected void configureMemory(List<ConfigurationChange> changes, File installationDir, String mem) throws IOException {
    String heapSizeSetting = "runServer.maxHeapSize";
    UpgradeDiffLogger.TEST.info("Set {} to {}", heapSizeSetting, mem);
    File buildGradle = getConfigurationBuildGradle(installationDir);
    // The assignment goes at the top of the file, so with mem "4g" the first line becomes
    // runServer.maxHeapSize = '4g' followed by the original content.
    String newBuildGradleContent = heapSizeSetting + " = '" + mem + "'\n" + Files.toString(buildGradle, Charsets.UTF_8);
    writeToFile(changes, newBuildGradleContent, buildGradle);
  }
}
