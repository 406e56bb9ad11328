// Stand-in for Cotta's InputProcessor (Cotta is served by no registry).
package com.elnovio.apidiff.shaded.net.sf.cotta.io;

import java.io.IOException;

/** Reads a file's content through the manager that TFile.read hands it. */
public interface InputProcessor {
  void process(InputManager inputManager) throws IOException;
}
