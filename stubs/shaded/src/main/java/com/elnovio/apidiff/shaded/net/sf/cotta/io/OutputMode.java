// Stand-in for Cotta's OutputMode (Cotta is served by no registry).
package com.elnovio.apidiff.shaded.net.sf.cotta.io;

public enum OutputMode {
  OVERWRITE
}
