/*
 * Builds the XML text of dumps and dump-map configs for tests, with attribute values in single
 * quotes, and writes, reads and stores them. Values are pasted in unescaped, so they must not
 * contain quotes or '<'.
 */
package com.elnovio.apidiff;

import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.apidump.APIDumpRepositoryFactory;
import com.elnovio.apidiff.shaded.com.google.common.base.Charsets;
import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;
import com.elnovio.apidiff.version.ProductVersion;

import java.io.File;
import java.io.IOException;

/**
 * Dumps, configs and repositories that the tests build.
 */
public class Fixtures {

  /** A dump of the given types. */
  public static String dump(String product, String version, String platformVersion, String... types) {
    // toolversion is fixed at '1.1', and each type string goes on its own line.
    return "<apidump product='" + product + "' version='" + version + "' platformVersion='" + platformVersion
        + "' toolversion='1.1'>\n" + String.join("\n", types) + "\n</apidump>\n";
  }

  /** A Java type with members written by {@link #method} and {@link #property}. */
  public static String type(String name, String... members) {
    // The type info class is always 'x.JavaTypeInfo', and the type is marked scriptable.
    return "<type name='" + name + "' scriptable='true' typeInfoClass='x.JavaTypeInfo'>\n" + String.join("\n", members) + "\n</type>";
  }

  public static String method(String name, String returnType, String... parameterTypes) {
    StringBuilder sb = new StringBuilder("<method name='" + name + "' returnType='" + returnType + "' scriptable='true' static='false'>");
    for (String parameterType : parameterTypes) {
      sb.append("<parameter type='").append(parameterType).append("'/>");
    }
    return sb.append("</method>").toString();
  }

  public static String property(String name, String type) {
    return "<property name='" + name + "' type='" + type + "' scriptable='true' static='false'/>";
  }

  public static APIDumpFile load(String dump) throws Exception {
    // The dump is encoded as UTF-8, the same as a dump read from a file.
    return new APIDumpFile(ByteStreams.newInputStreamSupplier(dump.getBytes(Charsets.UTF_8)));
  }

  /** basedumpMap.xml with one platform; versions are "product:version:platformVersion". */
  public static String config(String platform, String previous, String... versions) {
    // The previous attribute is left out when previous is null.
    StringBuilder sb = new StringBuilder("<map><platform name='" + platform + "' branch='" + platform + "'"
        + (previous == null ? "" : " previous='" + previous + "'") + ">");
    for (String version : versions) {
      // "x:1.0:2.0" gives product x, version id 1.0 and platformVersion 2.0; each version string
      // needs all three parts.
      String[] parts = version.split(":");
      sb.append("<product name='").append(parts[0]).append("' zip='z' dumpRelativePath='d'><version id='")
          .append(parts[1]).append("' platformVersion='").append(parts[2]).append("' relativeBuildPath='b'/></product>");
    }
    return sb.append("</platform></map>").toString();
  }

  public static File write(File file, String content) throws IOException {
    // Missing parent directories are created first.
    Files.createParentDirs(file);
    Files.write(content, file, Charsets.UTF_8);
    return file;
  }

  public static String read(File file) throws IOException {
    return Files.toString(file, Charsets.UTF_8);
  }

  public static void saveDump(String root, String product, String version, String dump) throws IOException {
    // The dump is stored under root through the repository that the factory gives for it.
    APIDumpRepositoryFactory.getFactory(root).saveDump(new ProductVersion(product, version),
        ByteStreams.newInputStreamSupplier(dump.getBytes(Charsets.UTF_8)));
  }
}
