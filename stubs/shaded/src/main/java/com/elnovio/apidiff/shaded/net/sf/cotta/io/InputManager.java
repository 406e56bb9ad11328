// Stand-in for Cotta's InputManager (Cotta is served by no registry): only the members the tool calls.
package com.elnovio.apidiff.shaded.net.sf.cotta.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Gives readers over one input and closes it afterwards. */
public class InputManager implements Closeable {
  private final InputStream _input;

  public InputManager(InputStream input) {
    _input = input;
  }

  /** A UTF-8 reader over the input. */
  public BufferedReader bufferedReader() {
    return new BufferedReader(new InputStreamReader(_input, StandardCharsets.UTF_8));
  }

  @Override
  public void close() throws IOException {
    _input.close();
  }
}
