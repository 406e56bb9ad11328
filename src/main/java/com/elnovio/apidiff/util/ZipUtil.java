/*
 * Extracts zip or jar streams into a directory, and writes a jar holding one named entry under a
 * minimal manifest. Guava suppliers open the streams. Each method closes its wrapping zip or jar
 * stream and then the underlying stream in nested finally blocks. During extraction each entry's
 * canonical target must lie inside the destination before anything is written.
 */
package com.elnovio.apidiff.util;

import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;
import com.elnovio.apidiff.shaded.com.google.common.io.InputSupplier;
import com.elnovio.apidiff.shaded.com.google.common.io.OutputSupplier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utilities to help handle .jar and .zip files.
 */
public final class ZipUtil {

  /**
   * Extracts the contents of a zip/jar file to a target directory.  Overwrites existing files, does not delete any.
   */
  public static void unzip(File zipFile, File destDir) throws IOException {
    // Opens the file through a Guava input supplier and delegates to the stream overload.
    unzip(Files.newInputStreamSupplier(zipFile), destDir);
  }

  /**
   * Extracts the contents of a zip/jar file to a target directory.  Overwrites existing files, does not delete any.
   */
  public static void unzip(InputSupplier<? extends InputStream> zipFile, File destDir) throws IOException {
    InputStream in = zipFile.getInput();
    try {
      ZipInputStream zip = new ZipInputStream(in);
      try {
        destDir.mkdirs();
        String destPath = destDir.getCanonicalPath();
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
          // Entry names resolve against destDir, so an entry such as "../x" canonicalises outside
          // destPath and aborts with IOException. Entries already written stay in place.
          File file = new File(destDir, entry.getName());
          if (!isWithinDirectory(destPath, file)) {
            throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
          }
          if (entry.isDirectory()) {
            if (!file.exists() && !file.mkdirs()) {
              throw new IOException("Unable to create directory: " + file);
            }
          }
          else {
            // Parent directories are created because an archive may list files without their
            // directory entries. The copy stops at the end of the current entry, since the zip
            // stream reads only that entry's bytes.
            file.getParentFile().mkdirs();
            ByteStreams.copy(zip, Files.newOutputStreamSupplier(file));
          }
        }
      }
      finally {
        zip.close();
      }
    }
    finally {
      in.close();
    }
  }

  /**
   * Creates a jar file containing the provided data.
   */
  public static void jar(OutputSupplier<? extends OutputStream> jarFile, InputSupplier<? extends InputStream> source,
                         String name) throws IOException {
    OutputStream out = jarFile.getOutput();
    try {
      Manifest manifest = new Manifest();
      // Manifest-Version is set because a manifest writes its main attributes only when that
      // attribute is present.
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      JarOutputStream jar = new JarOutputStream(out, manifest);
      try {
        JarEntry entry = new JarEntry(name);
        jar.putNextEntry(entry);
        ByteStreams.copy(source, jar);
        jar.closeEntry();
      }
      finally {
        jar.close();
      }
    }
    finally {
      out.close();
    }
  }

  /**
   * Accepts the directory itself or any path under it plus a separator, so "/out2/x" is not taken
   * to be inside "/out".
   */
  private static boolean isWithinDirectory(String dirPath, File file) throws IOException {
    String filePath = file.getCanonicalPath();
    String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    return filePath.equals(dirPath) || filePath.startsWith(prefix);
  }

  private ZipUtil() {
  }

}
