/*
 * Integration tests that run APIDumpUtil on copies of sample installations in three layouts and on
 * a distribution zip, then load the written dump and look for a known method. installation copies
 * a layout from the directory named by the installations system property and adds the jars from
 * the directory named by installationLib. dumpOf snapshots the configuration build file and plugin
 * registry before and after dumping and asserts they match. Two tests drop or rebuild the
 * product-runtime jar to cover a runtime whose database enum lacks values and one that cannot
 * start.
 */
package com.elnovio.apidiff.apidump;

import static com.elnovio.apidiff.Fixtures.*;
import static org.junit.Assert.*;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.util.FileUtil;
import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Dumps of the stand-in customer installations, on the packaged tool jar in a folder whose name
 * has a space.
 */
public class APIDumpUtilIT {
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** A copy of the stand-in installation with the runtime jars in lib/, but the one named. */
  private File installation(String layout, String withoutJar) throws Exception {
    // newFolder throws if the folder exists, so each test copies a given layout at most once.
    File dir = _tmp.newFolder(layout);
    copy(new File(System.getProperty("installations"), layout), dir);
    new File(dir, "lib").mkdir();
    for (File jar : new File(System.getProperty("installationLib")).listFiles()) {
      // Jars whose names start with withoutJar are skipped; callers pass none to keep them all or
      // product-runtime to drop the runtime jar.
      if (!jar.getName().startsWith(withoutJar)) {
        Files.copy(jar, new File(dir, "lib/" + jar.getName()));
      }
    }
    return dir;
  }

  private static void copy(File from, File to) throws Exception {
    try (Stream<Path> paths = java.nio.file.Files.walk(from.toPath())) {
      // Files.walk visits each directory before its contents, so every folder is made before files
      // inside it are copied; the root maps to the target folder itself.
      for (Path path : (Iterable<Path>) paths::iterator) {
        File target = new File(to, from.toPath().relativize(path).toString());
        if (path.toFile().isDirectory()) {
          target.mkdirs();
        } else {
          Files.copy(path.toFile(), target);
        }
      }
    }
  }

  /** The configuration build file and the plugin registry, which the dump changes while it runs. */
  private static String[] snapshot(File installation) throws Exception {
    File configuration = new File(installation, "modules/configuration");
    // Layouts without modules/configuration have nothing to compare, and both snapshots are then
    // empty arrays that compare equal.
    if (!configuration.exists()) {
      return new String[0];
    }
    String[] registry = new File(configuration, "config/plugin/registry").list();
    // File.list gives no fixed order, so the names are sorted before joining to make the two
    // snapshots comparable.
    Arrays.sort(registry);
    // The Gradle build file is read when present, otherwise pom.xml.
    File build = new File(configuration, "build.gradle").exists() ? new File(configuration, "build.gradle") : new File(configuration, "pom.xml");
    return new String[] {read(build), String.join(",", registry)};
  }

  private File dumpOf(String layout, String mem) throws Exception {
    File installation = installation(layout, "none");
    String[] before = snapshot(installation);
    File out = new File(_tmp.getRoot(), layout + "-dump.xml");
    // mem is handed through unchanged; the tests pass 1g for the ferrite layout and null
    // otherwise.
    APIDumpUtil.dumpInstallation("cc", installation, out, mem);
    // Fails if dumping left the build file or the set of registry files changed.
    assertArrayEquals(before, snapshot(installation));
    return out;
  }

  private static void assertDumpOfTheInstallation(File dump) throws Exception {
    APIDumpFile file = new APIDumpFile(Files.newInputStreamSupplier(dump));
    assertEquals("cc", file.getDumpId().getApp());
    assertTrue(file.containsFeature(new SimpleMethodRecord(new SimpleBasicTypeRecord("gw.api.contact.Contact"), "addPhoneNumber", "java.lang.String")));
  }

  @Test
  public void dumpsAFerriteInstallation() throws Exception {
    assertDumpOfTheInstallation(dumpOf("ferrite", "1g"));
  }

  @Test
  public void dumpsAnEmeraldInstallation() throws Exception {
    assertDumpOfTheInstallation(dumpOf("emerald", null));
  }

  @Test
  public void dumpsAPreEmeraldInstallation() throws Exception {
    assertDumpOfTheInstallation(dumpOf("preemerald", null));
  }

  @Test
  public void dumpsAPreEmeraldInstallationWhoseDatabaseTypesLackH2() throws Exception {
    File installation = installation("preemerald", "product-runtime");
    // Source for a DbConfigType enum whose only constant is oracle, in the package path the
    // runtime jar uses.
    File source = write(new File(_tmp.newFolder("src"), "com/elnovio/pl/system/server/config/DbConfigType.java"),
        "package com.elnovio.pl.system.server.config; public enum DbConfigType { oracle }");
    // Zero means the compile succeeded; with no output folder given, the class file is written
    // next to the source.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
    // The product-runtime jar that installation left out of lib; it is copied below with one class
    // swapped.
    File runtime = new File(System.getProperty("installationLib")).listFiles((dir, name) -> name.startsWith("product-runtime"))[0];
    try (ZipFile in = new ZipFile(runtime);
         ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(installation, "lib/runtime.jar")))) {
      for (ZipEntry entry : Collections.list(in.entries())) {
        out.putNextEntry(new ZipEntry(entry.getName()));
        // Every entry is copied unchanged except DbConfigType.class, which takes the freshly
        // compiled enum.
        if (entry.getName().endsWith("/DbConfigType.class")) {
          Files.copy(new File(source.getParentFile(), "DbConfigType.class"), out);
        } else {
          ByteStreams.copy(in.getInputStream(entry), out);
        }
      }
    }
    File dump = new File(_tmp.getRoot(), "dump.xml");
    // The dump is expected to succeed with this rebuilt runtime.
    APIDumpUtil.dumpInstallation("cc", installation, dump, null);
    assertDumpOfTheInstallation(dump);
  }

  @Test
  public void dumpsADistributionZip() throws Exception {
    File installation = installation("preemerald", "none");
    File zip = _tmp.newFile("dist.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // Empty entries under admin/bin and config give the zip those folders beside lib.
      for (String name : new String[] {"admin/bin/README.md", "config/README.md"}) {
        out.putNextEntry(new ZipEntry(name));
        out.closeEntry();
      }
      for (File jar : new File(installation, "lib").listFiles()) {
        out.putNextEntry(new ZipEntry("lib/" + jar.getName()));
        Files.copy(jar, out);
        out.closeEntry();
      }
    }
    File dump = new File(_tmp.getRoot(), "dist-dump.xml");
    // The zip's contents are read through FileUtil and dumped as a distribution rather than an
    // installation folder.
    APIDumpUtil.dumpDistribution("cc", FileUtil.retrieveContents(zip.getPath()), dump, null);
    assertDumpOfTheInstallation(dump);
  }

  @Test
  public void aPreEmeraldRuntimeThatCannotStartFailsAtOnce() throws Exception {
    // product-runtime is left out of lib, so the runtime cannot start.
    File installation = installation("preemerald", "product-runtime");
    long start = System.currentTimeMillis();
    try {
      APIDumpUtil.dumpInstallation("cc", installation, new File(_tmp.getRoot(), "dump.xml"), null);
      fail();
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("failed"));
    }
    // The failure must come within a minute, not after a long wait.
    assertTrue(System.currentTimeMillis() - start < 60000);
  }
}
