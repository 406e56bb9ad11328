/*
 * Reads a zip of API dumps in which order.txt at the zip root lists the available versions and
 * each version's dump sits at the root as the version string plus .xml. Dumps are returned as
 * file-backed APIDumpFile objects tagged with the application name, so no XML is parsed until
 * their types are requested.
 */
package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFile;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFileFactory;
import com.elnovio.apidiff.shaded.net.sf.cotta.TIoException;
import com.elnovio.apidiff.shaded.net.sf.cotta.io.InputManager;
import com.elnovio.apidiff.shaded.net.sf.cotta.io.InputProcessor;
import com.elnovio.apidiff.shaded.net.sf.cotta.zip.ZipFileSystem;
import com.elnovio.apidiff.version.ProductVersion;
import com.elnovio.apidiff.version.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A collection of APIDumpFiles, stored in a Zip File.
 */
public class APIDumpFileZip {
  /**
   * Views the zip's entries as a file tree, so order.txt and the dumps are read straight from the
   * archive.
   */
  private TFileFactory _zipFactory;
  private TFile _file;
  private String _appName;

  public APIDumpFileZip(TFile baseDumpFile, String appName) throws IOException {
    _file = baseDumpFile;
    _zipFactory = new TFileFactory(new ZipFileSystem(baseDumpFile.toJavaFile()));
    _appName = appName;
  }

  public boolean hasDump(Version version) throws TIoException {
    // Answers from the list in order.txt alone and rereads it on each call.
    return getDumpIdVersions().contains(version);
  }

  private APIDumpFile getDumpFileFromZip(Version version) throws Exception {
    // The dump id pairs the app name with the version; APIDumpFile later checks the parsed dump
    // against it.
    return new APIDumpFile(getIdFromVersion(version, _appName), _zipFactory.dir("/").file(version + ".xml"));
  }

  public APIDumpFile getDump(Version version) throws Exception {
    return getDumpFileFromZip(version);
  }

  public List<APIDumpFile> getDumps() throws Exception {
    List<APIDumpFile> files = new ArrayList<>();
    // Dumps come back in the order order.txt lists them.
    for (Version version : getDumpIdVersions()) {
      files.add(getDumpFileFromZip(version));
    }

    return files;
  }

  public List<Version> getDumpIdVersions() throws TIoException {
    List<Version> versions = Lists.newArrayList();
    // Only the first line counts. It holds comma-separated versions, so "1.0,1.1" gives two
    // versions in that order. An empty order.txt lists none.
    String order = getFirstLine(_zipFactory.dir("/").file("order.txt"));
    for (String version : order == null ? new String[0] : order.split(",")) {
      versions.add(new Version(version));
    }

    return versions;
  }

  private String getFirstLine(TFile orderFile) throws TIoException {
    // A one-element array lets the anonymous processor hand the line back.
    final String[] firstLine = new String[1];
    orderFile.read(new InputProcessor() {
      public void process(InputManager inputManager) throws IOException {
        BufferedReader reader = inputManager.bufferedReader();
        // readLine gives null for an empty file.
        firstLine[0] = reader.readLine();
      }
    });
    return firstLine[0];
  }

  public TFile getFile() {
    return _file;
  }

  private ProductVersion getIdFromVersion(Version version, String appName) {
    return new ProductVersion(appName, version);
  }
}
