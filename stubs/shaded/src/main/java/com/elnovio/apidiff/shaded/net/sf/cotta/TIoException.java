// Stand-in for Cotta's TIoException (Cotta is served by no registry).
package com.elnovio.apidiff.shaded.net.sf.cotta;

import java.io.IOException;

public class TIoException extends IOException {
  public TIoException(String message) {
    super(message);
  }

  public TIoException(String message, Throwable cause) {
    super(message, cause);
  }
}
