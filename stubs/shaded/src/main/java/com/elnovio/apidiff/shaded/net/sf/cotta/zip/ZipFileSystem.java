// Stand-in for Cotta's ZipFileSystem (Cotta is served by no registry): only the members the tool calls.
package com.elnovio.apidiff.shaded.net.sf.cotta.zip;

import com.elnovio.apidiff.shaded.net.sf.cotta.TIoException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A read-only file system over a zip file, whose root "/" is the zip's root.
 */
public class ZipFileSystem {
  private final File _zip;

  public ZipFileSystem(File zip) {
    _zip = zip;
  }

  /** The entry's content, read at once so that the zip is not held open. */
  public InputStream inputStream(String path) throws IOException {
    String name = path.startsWith("/") ? path.substring(1) : path;
    try (ZipFile zip = new ZipFile(_zip)) {
      ZipEntry entry = zip.getEntry(name);
      if (entry == null) {
        throw new TIoException("No entry " + name + " in " + _zip);
      }
      try (InputStream in = zip.getInputStream(entry)) {
        return new ByteArrayInputStream(in.readAllBytes());
      }
    }
  }
}
