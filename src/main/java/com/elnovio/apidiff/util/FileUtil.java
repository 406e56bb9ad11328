/*
 * Locates and reads content named by a depot path, an http(s) URL or a local file path, returning
 * lazy InputSuppliers that open a new stream on each getInput(). A depot path maps to a local
 * workspace file only when the system property named by P4_ENABLE_RESOLUTION is true; otherwise it
 * is fetched over HTTP. lookupConfig() builds on retrieveContents() to unmarshal a ConfigMap, and
 * the remaining methods are file helpers for writability, JAR extraction, recursive deletion and
 * quiet closing.
 */
package com.elnovio.apidiff.util;

import com.elnovio.apidiff.Defaults;
import com.elnovio.apidiff.config.ConfigMap;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.base.Preconditions;
import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;
import com.elnovio.apidiff.shaded.com.google.common.io.Files;
import com.elnovio.apidiff.shaded.com.google.common.io.InputSupplier;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFile;
import com.elnovio.apidiff.shaded.org.slf4j.Logger;
import com.elnovio.apidiff.shaded.org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class FileUtil
{

  private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);
  /**
   * Created once at class load, so a JAXB failure surfaces as an error initializing the class and
   * makes every FileUtil method unusable afterwards.
   */
  private static final JAXBContext CONTEXT;
  static
  {
    try
    {
      CONTEXT = JAXBContext.newInstance(ConfigMap.class);
    }
    catch ( JAXBException e )
    {
      throw new RuntimeException(e);
    }
  }

  public static boolean isPerforcePath(String path)
  {
    return path.startsWith(Defaults.P4_DEPOT_PREFIX);
  }


  public static boolean isFileExist(String path)
  {
    if (isPerforcePath(path))
    {
      try
      {
        // Adapter failures are logged and reported as absent rather than thrown.
        return new P4Util().isExist(path);
      }
      catch (ScmAdapterException e)
      {
        UpgradeDiffLogger.TEST.warn(e.getMessage());
        return false;
      }
    }

    if (path.startsWith("http://") || path.startsWith("https://"))
    {
      throw new UnsupportedOperationException();
    }
    // isFile() is false for directories and missing paths alike.
    return new File(path ).isFile();
  }

  /**
   * Retrieve the contents of a local file, a Perforce depot path or an URL
   *
   * @param path  path to the file to retrieve
   * @return an InputStream supplier allowing to read the file's contents multiple times.
   * @throws IOException
   */
  public static InputSupplier<InputStream> retrieveContents(String path) throws IOException
  {
    // Order matters: depot paths are tested before URLs, and anything else is read as a local
    // file.
    if (isPerforcePath(path))
    {
      File local = resolvePerforcePath(path);
      if (local != null)
      {
        return retrieveFile(local);
      }
      // An unresolved depot path is fetched over HTTP by appending the whole depot path to a fixed
      // base address.
      return retrieve(new URL("http://scm.example/" + path));
    }
    if (path.startsWith("http://") || path.startsWith("https://"))
    {
      return retrieve(new URL(path));
    }
    return retrieveFile(new File(path));
  }

  public static File resolvePerforcePath(String path)
  {
    // Boolean.getBoolean is true only for a system property whose value is "true", ignoring case;
    // otherwise null is returned at once.
    if (Boolean.getBoolean(Defaults.P4_ENABLE_RESOLUTION))
    {
      try
      {
        File local = new File(new P4Util().localFile(path));
        // A mapped path with no regular file behind it also yields null, which sends callers to
        // the remote fetch.
        if (!local.isFile())
        {
          return null;
        }
        return local;
      }
      catch (ScmAdapterException e)
      {
        UpgradeDiffLogger.TEST.warn(e.getMessage());
      }
    }
    return null;
  }

  private static InputSupplier<InputStream> retrieveFile(final File file)
  {
    Preconditions.checkNotNull(file);

    return new InputSupplier<InputStream>()
    {
      // Each getInput() opens a fresh stream that the caller must close.
      private final InputSupplier<FileInputStream> input = Files.newInputStreamSupplier(file);

      public InputStream getInput() throws IOException
      {
        return input.getInput();
      }

      @Override
      public String toString()
      {
        // Gives the path, which error messages such as the one in retrieveFromJar print.
        return file.toString();
      }
    };
  }

  public static InputSupplier<InputStream> retrieveFromJar(final InputSupplier<InputStream> input)
  {
    // Only the first JAR entry in the JAR file is returned
    Preconditions.checkNotNull(input);

    return new InputSupplier<InputStream>()
    {
      public InputStream getInput() throws IOException
      {
        InputStream in = input.getInput();
        JarInputStream jar = new JarInputStream(in);
        // Advancing to the first entry leaves the returned stream reading that entry's bytes, and
        // the caller closes it.
        JarEntry entry = jar.getNextJarEntry();
        if (entry == null)
        {
          jar.close();
          // An archive with no entries is closed here before failing, since the caller never
          // receives it.
          throw new IllegalArgumentException("Cannot extract JAR " + input + " contents!");
        }
        return jar;
      }
    };
  }

  public static ConfigMap lookupConfig(String location) throws Exception
  {
    if (isPerforcePath(location) && !Boolean.getBoolean(Defaults.P4_ENABLE_RESOLUTION))
    {
      // This notice appears only when a depot path will be fetched remotely rather than read from
      // the workspace.
      LOGGER.info("The tool loads {} from the Perforce server and ignores local changes in the workspace. " +
                  "Re-run the tool with JVM argument -D{}=true to use the local file.", location,
                  Defaults.P4_ENABLE_RESOLUTION);
    }
    InputSupplier<InputStream> input = FileUtil.retrieveContents(location);
    // The whole content is buffered first, and a new Unmarshaller is made per call because JAXB
    // unmarshallers are not thread-safe while the context is.
    byte[] content = ByteStreams.toByteArray(input);
    Unmarshaller um = CONTEXT.createUnmarshaller();
    return (ConfigMap) um.unmarshal(new ByteArrayInputStream(content));
  }

  public static void makeWritable(File file) throws IOException
  {
    // Missing paths and directories are left alone, as are files that are already writable.
    if (!file.isFile())
    {
      return;
    }
    if (file.canWrite())
    {
      return;
    }
    // The temp copy is newly created and so writable; the original is deleted and the copy moved
    // into its place, by a copy where the temp folder is on another file system.
    File writableFile = File.createTempFile( "gwfileutil", "writable" );
    ByteStreams.copy(Files.newInputStreamSupplier(file), Files.newOutputStreamSupplier(writableFile));
    // A failed delete aborts before the move, leaving the original in place.
    if (!file.delete())
    {
      throw new IllegalStateException("Failed to make file writable: " + file.getPath());
    }
    Files.move(writableFile, file);
  }

  private static InputSupplier<InputStream> retrieve(final URL url)
  {
    return new InputSupplier<InputStream>()
    {
      public InputStream getInput() throws IOException
      {
        // A new connection is opened on every getInput().
        return url.openStream();
      }

      @Override
      public String toString()
      {
        return url.toString();
      }
    };
  }

  public static boolean fileIsOnPhysicalFileSystem(TFile file)
  {
    if (file == null) {
      return false;
    }
    try
    {
      // Only the exception matters here: the conversion throws UnsupportedOperationException for
      // files that are not on disk, such as in-memory ones.
      file.toJavaFile();
      return true;
    }
    catch (UnsupportedOperationException e)
    {
      return false;
    }
  }

  /**
   * Recursively delete a directory.
   * @param f the directory (or a file) to be deleted
   * @throws java.io.IOException if I/O error occurs
   */
  public static void deleteRecursive(File f) throws IOException
  {
    // Children go first because File.delete() fails on non-empty directories; failures, a folder
    // that cannot be listed among them, are printed, not thrown.
    File[] children = f.listFiles();
    if (children != null)
    {
      for (File c : children)
      {
        deleteRecursive(c);
      }
    }
    if (!f.delete())
    {
      System.out.println("WARNING: Cannot delete file: " + f);
    }
  }

  public static void closeQuietly(ZipFile zipFile)
  {
    try
    {
      zipFile.close();
    }
    catch (IOException e)
    {
      // Close failures are logged, not rethrown.
      UpgradeDiffLogger.TEST.warn("Cannot close", e);
    }
  }

}
