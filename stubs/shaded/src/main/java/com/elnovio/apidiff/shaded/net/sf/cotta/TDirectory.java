// Stand-in for Cotta's TDirectory (Cotta is served by no registry): only the members the tool calls.
package com.elnovio.apidiff.shaded.net.sf.cotta;

/**
 * A directory of a {@link TFileFactory}'s file system.
 */
public class TDirectory {
  private final TFileFactory _factory;
  private final String _path;

  TDirectory(TFileFactory factory, String path) {
    _factory = factory;
    _path = path;
  }

  public TFile file(String name) {
    return _factory.file(_path.endsWith("/") ? _path + name : _path + "/" + name);
  }
}
