// Stand-in for Cotta's TFileFactory (Cotta is served by no registry): only the members the tool calls.
package com.elnovio.apidiff.shaded.net.sf.cotta;

import com.elnovio.apidiff.shaded.net.sf.cotta.zip.ZipFileSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes files on one file system: the physical one, an in-memory one, or a read-only zip.
 */
public class TFileFactory {
  private static final TFileFactory PHYSICAL = new TFileFactory();

  /** In-memory files: what is written shows at once, without closing the stream. */
  private final Map<String, ByteArrayOutputStream> _memory;
  private final ZipFileSystem _zip;

  private TFileFactory() {
    this(null, null);
  }

  public TFileFactory(ZipFileSystem zip) {
    this(null, zip);
  }

  private TFileFactory(Map<String, ByteArrayOutputStream> memory, ZipFileSystem zip) {
    _memory = memory;
    _zip = zip;
  }

  public static TFile file(File file) {
    return PHYSICAL.file(file.getPath());
  }

  /** A new, empty in-memory file system. */
  public static TFileFactory inMemory() {
    return new TFileFactory(new HashMap<String, ByteArrayOutputStream>(), null);
  }

  public TFile file(String path) {
    return new TFile(this, path);
  }

  public TDirectory dir(String path) {
    return new TDirectory(this, path);
  }

  File javaFile(String path) {
    if (_memory != null || _zip != null) {
      throw new UnsupportedOperationException("Not on the physical file system: " + path);
    }
    return new File(path);
  }

  InputStream inputStream(String path) throws TIoException {
    try {
      if (_zip != null) {
        return _zip.inputStream(path);
      }
      if (_memory != null) {
        ByteArrayOutputStream content = _memory.get(path);
        if (content == null) {
          throw new TIoException("File not found: " + path);
        }
        return new ByteArrayInputStream(content.toByteArray());
      }
      return new FileInputStream(path);
    } catch (TIoException e) {
      throw e;
    } catch (IOException e) {
      throw new TIoException(path + ": " + e.getMessage(), e);
    }
  }

  OutputStream outputStream(String path) throws TIoException {
    if (_zip != null) {
      throw new TIoException("Zip file system is read-only: " + path);
    }
    if (_memory != null) {
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      _memory.put(path, content);
      return content;
    }
    try {
      File parent = new File(path).getAbsoluteFile().getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      return new FileOutputStream(path);
    } catch (IOException e) {
      throw new TIoException(path + ": " + e.getMessage(), e);
    }
  }
}
