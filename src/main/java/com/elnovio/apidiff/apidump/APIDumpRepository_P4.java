/*
 * Stores and fetches API dump jars under a root path, laid out by repository version and product
 * version. path() builds the single location that hasDump, loadDump and saveDump all use. saveDump
 * packs the dump stream into a temporary jar holding one ".xml" entry, then moves it to that
 * location. For a Perforce path, the file is first opened for add and then written at its local
 * client path. Equality and hashing use only the root and the repository version.
 */
package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.ToolVersion;
import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;
import com.elnovio.apidiff.shaded.com.google.common.io.InputSupplier;
import com.elnovio.apidiff.util.FileUtil;
import com.elnovio.apidiff.util.P4Util;
import com.elnovio.apidiff.util.ScmAdapterException;
import com.elnovio.apidiff.util.ZipUtil;
import com.elnovio.apidiff.version.ProductVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class APIDumpRepository_P4 implements APIDumpRepository {
  private final String _root;
  private final String _version;

  public String getVersion() {
    return _version;
  }

  public String getRoot() {
    return _root;
  }

  /**
   * Constructor.
   * @param root Perforce root path to root of dump repository
   * */
  public APIDumpRepository_P4(String root) {
    // The repository version defaults to the tool's own version, so dumps made by other tool
    // versions sit in other "v" directories.
    this(root, ToolVersion.getToolVersion());
  }

  public APIDumpRepository_P4(String root, String repoVersion) {
    _root = root;
    _version = repoVersion;
  }

  public boolean hasDump(ProductVersion version) throws ScmAdapterException {
    return FileUtil.isFileExist(path(version));
  }

  public InputSupplier<InputStream> loadDump(ProductVersion version) throws Exception {
    String path = path(version);

    InputSupplier<InputStream> jar = FileUtil.retrieveContents(path);
    return FileUtil.retrieveFromJar(jar);
  }

  public void saveDump(ProductVersion version, InputSupplier<? extends InputStream> dump) throws IOException {
    File jarFile = File.createTempFile("apidump-", ".jar");
    // The entry name follows fileName(), for example app "cc", version "8.0" and repository
    // version "3" give "apidump-cc-8.0-v3.xml".
    ZipUtil.jar(Files.newOutputStreamSupplier(jarFile), dump, fileName(version) + ".xml");

    File target;
    String path = path(version);
    if (FileUtil.isPerforcePath(path)) {
      try {
        P4Util p4 = new P4Util();
        // open the file for add in Perforce, then write to its local path
        p4.p4Create("-t", "ubinary", path);
        // From here on, the write goes to the local client file that maps to the depot path.
        target = new File(p4.localFile(path));
      } catch (ScmAdapterException e) {
        throw new IOException(e);
      }
    } else {
      target = new File(path);
    }
    // The version directory may not exist yet, so any missing parents are created before the move.
    target.getParentFile().mkdirs();
    // renameTo can fail, for example across file systems; the bytes are then copied and the
    // temporary jar is removed.
    if (!jarFile.renameTo(target)) {
      ByteStreams.copy(Files.newInputStreamSupplier(jarFile), Files.newOutputStreamSupplier(target));
      jarFile.delete();
    }
  }

  private String fileName(ProductVersion version) {
    return "apidump-" + version.getApp() + "-" + version.getVersion() + "-v" + _version;
  }

  private String path(ProductVersion version) {
    // For example, root "//depot/dumps" with the values above gives
    // "//depot/dumps/v3/apidump-cc-8.0-v3.jar".
    return _root + "/v" + _version +"/" + fileName(version) + ".jar";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    APIDumpRepository_P4 that = (APIDumpRepository_P4) o;

    // Both fields are compared null-safely, so two repositories with null fields are equal.
    if (_version != null ? !_version.equals(that._version) : that._version != null) return false;
    if (_root != null ? !_root.equals(that._root) : that._root != null) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = _root != null ? _root.hashCode() : 0;
    result = 31 * result + (_version != null ? _version.hashCode() : 0);
    return result;
  }
}
