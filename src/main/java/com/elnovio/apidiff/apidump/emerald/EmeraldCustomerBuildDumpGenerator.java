/*
 * Emerald customer builds are recognised by the presence of modules/configuration/pom.xml, and the
 * server is started and stopped by running the gw<productCode> script in the bin directory with an
 * in-memory h2 environment. To put the reflection code on the server classpath, the jar holding
 * InternalJavaDumpGenerator is copied, with a bundled pom, into the installation's local
 * repository as upgradediff-tools version 999, and a matching dependency is spliced into the
 * configuration pom. Every file written goes through the inherited writeToFile, which also
 * receives the changes list.
 */
package com.elnovio.apidiff.apidump.emerald;

import com.elnovio.apidiff.api.InternalJavaDumpGenerator;
import com.elnovio.apidiff.apidump.CustomerBuildDumpGeneratorUsingPlugin;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.base.Charsets;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;
import com.elnovio.apidiff.shaded.com.google.common.io.InputSupplier;
import com.elnovio.apidiff.shaded.com.google.common.io.Resources;
import com.elnovio.apidiff.shaded.org.apache.commons.lang.SystemUtils;
import com.elnovio.apidiff.util.CmdLineUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;

/**
 * Extract API information from Emerald customer builds using "internal Java" reflection.
 * <p/>
 * This class automatically modifies the provided installation to allow API reflection; in fact, we add UpgradeDiff
 * to the customer's build repository, declare it as a dependency of the configuration pom and then start the
 * customer's server.
 */
public class EmeraldCustomerBuildDumpGenerator extends CustomerBuildDumpGeneratorUsingPlugin {

  /**
   * Returns true only when the configuration pom exists, so installations without a
   * modules/configuration/pom.xml are left to other generators.
   */
  @Override
  public boolean isSupported(File installationDir) {
    return getConfigurationPom(installationDir).exists();
  }

  private File getConfigurationPom(File installationDir) {
    return new File(installationDir, "modules/configuration/pom.xml");
  }

  @Override
  protected Process startServer(File installationDir, String productCode) throws IOException {
    return runOnServer(installationDir, productCode, "dev-start");
  }

  @Override
  protected Process stopServer(File installationDir, String productCode) throws IOException {
    return runOnServer(installationDir, productCode, "dev-stop");
  }

  @Override
  protected long getTimeoutInMinutes() {
    return 15;
  }

  /**
   * Builds a platform-specific command line and starts it with bin as the process directory,
   * echoing output to System.out; for product code "cc" on a non-Windows host and "dev-start" the
   * arguments are sh gwcc.sh -Dgw.cc.env=h2mem dev-start.
   */
  private Process runOnServer(File installationDir, String productCode, String command) throws IOException {
    String cmd = "gw" + productCode;
    List<String> args = Lists.newArrayList();
    if (SystemUtils.IS_OS_WINDOWS) {
      args.add("cmd.exe");
      args.add("/c");
      args.add(cmd + ".bat");
    } else {
      args.add("sh");
      args.add(cmd + ".sh");
    }
    args.add("-Dgw." + productCode + ".env=h2mem");
    args.add(command);
    return CmdLineUtil.createAndStartProcess(new File(installationDir, "bin"), System.out, Iterables.toArray(args, String.class));
  }

  @Override
  protected void addUpgradeDiffToServerClasspath(List<ConfigurationChange> changes, File installationDir) throws IOException {
    UpgradeDiffLogger.TEST.info("Prepare the repository");
    // The code-source location is a URL path, so it is decoded to turn escapes such as %20 back
    // into characters before it is used as a file name.
    String selfPath = URLDecoder.decode(InternalJavaDumpGenerator.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
    // A location not ending in .jar, such as a class directory, is rejected before anything in the
    // installation is written.
    if (!selfPath.endsWith(".jar")) {
      throw new IllegalArgumentException("'" + selfPath + "' is not a jar file and cannot be added to the customer build repository");
    }

    // copy this jar as the upgradediff-tools artifact, with its pom, into the build repository
    File repositoryDir = getRepositoryDir(installationDir);
    // Follows the group/artifact/version directory layout, and the version 999 here must match the
    // version in the dependency added below.
    File libraryPath = new File(repositoryDir, "com/elnovio/tools/upgradediff-tools/999");

    writeToFile(changes, Files.newInputStreamSupplier(new File(selfPath)), new File(libraryPath, "upgradediff-tools-999.jar"));

    String pomFileName = "upgradediff-tools-999.pom";
    // The pom is read from a classpath resource located relative to this class.
    InputSupplier<InputStream> pomSupplier = Resources.newInputStreamSupplier(Resources.getResource(getClass(), pomFileName));
    writeToFile(changes, pomSupplier, new File(libraryPath, pomFileName));

    // add it as a dependency to the configuration project
    File configurationPom = getConfigurationPom(installationDir);
    String pomContent = Files.toString(configurationPom, Charsets.UTF_8);

    String dependenciesStart = "<dependencies>";
    // When the pom has no dependencies element, an empty one is inserted before the closing
    // project tag so the replace below has something to anchor on.
    if (!pomContent.contains(dependenciesStart)) {
      String projectEnd = "</project>";
      pomContent = pomContent.replace(projectEnd, dependenciesStart + "</dependencies>\n" + projectEnd);
    }
    String dependencyOnUpgradeDiff = "<dependency>\n" +
      "  <groupId>com.elnovio.tools</groupId>\n" +
      "  <artifactId>upgradediff-tools</artifactId>\n" +
      "  <version>999</version>\n" +
      "</dependency>\n";
    // String.replace inserts the dependency after every occurrence of the opening dependencies
    // tag, not just the first.
    pomContent = pomContent.replace(dependenciesStart, dependenciesStart + dependencyOnUpgradeDiff);

    writeToFile(changes, pomContent, configurationPom);
  }

  private File getRepositoryDir(File installationDir) {
    return new File(installationDir, "repository");
  }
}
