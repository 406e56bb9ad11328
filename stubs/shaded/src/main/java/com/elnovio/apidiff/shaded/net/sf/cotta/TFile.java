// Stand-in for Cotta's TFile (Cotta is served by no registry): only the members the tool calls.
package com.elnovio.apidiff.shaded.net.sf.cotta;

import com.elnovio.apidiff.shaded.net.sf.cotta.io.InputManager;
import com.elnovio.apidiff.shaded.net.sf.cotta.io.InputProcessor;
import com.elnovio.apidiff.shaded.net.sf.cotta.io.OutputMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A file of a {@link TFileFactory}'s file system; equal when factory and path are.
 */
public class TFile {
  private final TFileFactory _factory;
  private final String _path;

  TFile(TFileFactory factory, String path) {
    _factory = factory;
    _path = path;
  }

  public String path() {
    return _path;
  }

  /** @throws UnsupportedOperationException for a file not on the physical file system */
  public File toJavaFile() {
    return _factory.javaFile(_path);
  }

  /** A new stream on every call. */
  public InputStream inputStream() throws TIoException {
    return _factory.inputStream(_path);
  }

  public OutputStream outputStream(OutputMode mode) throws TIoException {
    return _factory.outputStream(_path);
  }

  /** Replaces the content with the text in UTF-8. */
  public void save(String content) throws TIoException {
    try (OutputStream out = outputStream(OutputMode.OVERWRITE)) {
      out.write(content.getBytes(StandardCharsets.UTF_8));
    } catch (TIoException e) {
      throw e;
    } catch (IOException e) {
      throw new TIoException(_path + ": " + e.getMessage(), e);
    }
  }

  /** Hands the content to the processor and closes what was opened. */
  public void read(InputProcessor processor) throws TIoException {
    try (InputManager manager = new InputManager(inputStream())) {
      processor.process(manager);
    } catch (TIoException e) {
      throw e;
    } catch (IOException e) {
      throw new TIoException(_path + ": " + e.getMessage(), e);
    }
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof TFile && ((TFile) other)._factory == _factory && ((TFile) other)._path.equals(_path);
  }

  @Override
  public int hashCode() {
    return _path.hashCode();
  }

  @Override
  public String toString() {
    return _path;
  }
}
