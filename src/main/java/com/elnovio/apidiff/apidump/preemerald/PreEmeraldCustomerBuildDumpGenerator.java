/*
 * Pre-Emerald builds are always reported as supported, and their API is dumped by forking a
 * separate JVM rather than by modifying the installation. Installations with bin/deploy.xml are
 * first deployed with ant and the resulting war is expanded. The forked classpath is then
 * assembled from the installation's jars, chosen by layout, plus this tool's own location. The
 * forked PreEmeraldDumpGeneratorMain receives the product code, output file and flag file, and the
 * method finishes by waiting on the flag file.
 */
package com.elnovio.apidiff.apidump.preemerald;

import com.elnovio.apidiff.api.InternalJavaDumpGenerator;
import com.elnovio.apidiff.apidump.CustomerBuildDumpGenerator;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.base.Joiner;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.org.apache.commons.lang.SystemUtils;
import com.elnovio.apidiff.util.CmdLineUtil;
import com.elnovio.apidiff.util.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.URLDecoder;
import java.util.List;

/**
 * Extract API information from pre-Emerald customer builds using "internal Java" reflection.
 * <p/>
 * This class builds a self-contained classpath (including dependencies) and starts a separate JVM to perform
 * the reflection.
 */
public class PreEmeraldCustomerBuildDumpGenerator implements CustomerBuildDumpGenerator {

  @Override
  public boolean isSupported(final File installationDir) {
    return true;
  }

  @Override
  public void createDump(final File installationDir, String productCode, File outputFile, File flagFile, String mem)
    throws Exception {

    // A memory setting is only logged; the forked JVM always gets the fixed heap size passed
    // below.
    if (mem != null) {
      UpgradeDiffLogger.TEST.warn("Memory settings: '{}' will be ignored", mem);
    }

    final List<String> jars = Lists.newArrayList();

    if (new File(installationDir, "bin/deploy.xml").isFile()) {
      UpgradeDiffLogger.TEST.debug("apidump: deploying athena");
      // a non-expanded Athena installation must be deployed and the resulting war file expanded
      File config = new File(installationDir, "config");
      // Each config-defaults-*.zip is expanded into the config directory itself before ant is run.
      File[] configs = config.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.startsWith("config-defaults-") && name.endsWith(".zip");
        }
      });
      for (File file : configs) {
        ZipUtil.unzip(file, config);
      }

      CmdLineUtil.exec(installationDir, System.out,
               SystemUtils.IS_OS_WINDOWS ? "ant.bat" : "ant", "-f", "bin/deploy.xml", "build-appserver-war");

      // The war named after the product code is unzipped over the installation directory.
      ZipUtil.unzip(new File(installationDir, "dist/war/" + productCode + ".war"), installationDir);
    }

    String classpath;
    if (!new File(installationDir, "admin/bin").exists() && !new File(installationDir, "cmdline").exists()) {
      UpgradeDiffLogger.TEST.debug("apidump: doing pre-carbon");
      // The filter is used only for its side effect of scanning each webapp's WEB-INF/lib; it
      // returns false, so the array listFiles returns is empty and discarded.
      new File(installationDir, "webapps").listFiles(new FileFilter() {
        @Override
        public boolean accept(File dir) {
          if (dir.isDirectory()) {
            scanJars(installationDir, new File(dir, "WEB-INF/lib/"), jars);
          }
          return false;
        }
      });
      scanJars(installationDir, new File(installationDir, "data/WEB-INF/lib/"), jars);
      File servlet = new File(installationDir, "data/toolkit/lib/servlet-api.jar");
      if (servlet.isFile()) {
        // Classpath entries are relative to installationDir, the directory also given to
        // CmdLineUtil.exec, for example data/toolkit/lib/servlet-api.jar.
        String relative = installationDir.toURI().relativize(servlet.toURI()).getPath();
        jars.add(relative);
      }
    } else {
      UpgradeDiffLogger.TEST.debug("apidump: doing carbon");
      scanJars(installationDir, new File(installationDir, "lib/"), jars);
      new File(installationDir, "modules").listFiles(new FileFilter() {
        @Override
        public boolean accept(File dir) {
          if (dir.isDirectory()) {
            scanJars(installationDir, new File(dir, "lib/"), jars);
          }
          return false;
        }
      });
    }

    // This tool's own location is appended last and in decoded absolute form, so
    // PreEmeraldDumpGeneratorMain can be loaded next to the customer classes.
    String path = PreEmeraldDumpGeneratorMain.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    String selfPath = URLDecoder.decode(path, "UTF-8");
    jars.add(selfPath);

    // Entries are joined with the platform separator, ':' on Unix-like systems and ';' on Windows.
    classpath = Joiner.on(File.pathSeparatorChar).join(jars);
    CmdLineUtil.exec(installationDir, System.out,
            "java",
            "-XX:MaxPermSize=256m",
            "-Xmx1000m",
            "-classpath", classpath,
            PreEmeraldDumpGeneratorMain.class.getName(),
            productCode,
            outputFile.getAbsolutePath(),
            flagFile.getAbsolutePath());

    // The forked main writes the flag file both on success and, through createStatusFile, on
    // failure, so this wait ends either way.
    InternalJavaDumpGenerator.waitForDump(flagFile, null, 15);
  }

  /**
   * Adds to paths, relative to base, every .jar in dir except compiler.jar, names ending in
   * -test.jar and names starting with jython; for example lib-test.jar and jython-2.5.jar are
   * skipped, and the filter returns false so nothing is collected by listFiles itself.
   */
  private void scanJars(final File base, File dir, final List<String> paths) {
    dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        if (file.getName().endsWith(".jar")) {
          if (!"compiler.jar".equals(file.getName())) {
            if (!file.getName().endsWith("-test.jar")) {
              if (!file.getName().startsWith("jython")) {
                String relative = base.toURI().relativize(file.toURI()).getPath();
                paths.add(relative);
              }
            }
          }
        }
        return false;
      }
    });
  }
}
