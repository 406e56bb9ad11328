/*
 * Reads a branch's properties file from the depot when constructed, then uses path templates from
 * it to find the platform and per-application apidiffs files of that branch. Each file is loaded
 * as an APIDiffFile, backed by the local workspace copy when resolution finds one, or else by an
 * in-memory copy of the fetched content.
 */
package com.elnovio.apidiff.util;

import com.elnovio.apidiff.Defaults;
import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.io.ByteStreams;
import com.elnovio.apidiff.shaded.com.google.common.io.InputSupplier;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFile;
import com.elnovio.apidiff.shaded.net.sf.cotta.TFileFactory;
import com.elnovio.apidiff.shaded.net.sf.cotta.io.OutputMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

public class P4BranchInfo
{
  private final String _branch;
  private final Properties _properties;

  public P4BranchInfo(String branch) throws IOException
  {
    _branch = branch;
    // The properties are fetched here, so construction fails with IOException if the branch file
    // cannot be read.
    _properties = branchProperties();
  }

  public List<APIDiffFile> loadBranchDiffs(Iterable<String> products, boolean ignoreBranchVersions)
    throws IOException
  {
    List<APIDiffFile> apiDiffs = Lists.newArrayList();
    // No products means an empty list without the platform file; otherwise the platform file comes
    // first, then one entry per product in iteration order.
    if (!Iterables.isEmpty(products))
    {
      UpgradeDiffLogger.TEST.info("Loading apidiffs.txt from branch " + _branch);
      apiDiffs.add(loadPlatformDiffs(ignoreBranchVersions));
      for (String product : products)
      {
        apiDiffs.add(loadApplicationDiffs(product, ignoreBranchVersions));
      }
    }
    return apiDiffs;
  }

  public APIDiffFile loadApplicationDiffs(String app, boolean ignoreBranchVersions) throws IOException
  {
    String path = _properties.getProperty(Defaults.API_DIFF_APP, Defaults.API_DIFF_APP_DEF).trim();
    // replaceAll treats the template as a regex and app as a replacement string, so a '$' or '\'
    // in app is interpreted; with template a/@XX@/b and app x, the path becomes a/x/b/ followed by
    // the apidiffs file name.
    path = path.replaceAll("@XX@", app) + '/' + Defaults.APIDIFFS_FILE;
    return loadDiff(path, ignoreBranchVersions);
  }

  public APIDiffFile loadPlatformDiffs(boolean ignoreBranchVersions) throws IOException
  {
    String path = _properties.getProperty(Defaults.API_DIFF_PL, Defaults.API_DIFF_PL_DEF).trim();
    path = path + '/' + Defaults.APIDIFFS_FILE;
    return loadDiff(path, ignoreBranchVersions);
  }

  private Properties branchProperties() throws IOException
  {
    InputSupplier<InputStream> input = FileUtil.retrieveContents(depotPath(Defaults.BRANCH_PROPS));
    byte[] bytes = ByteStreams.toByteArray(input);
    Properties props = new Properties();
    props.load(new ByteArrayInputStream(bytes));
    return props;
  }

  private String depotPath(String path)
  {
    // Paths are relative to the branch root: the depot prefix, then the branch, a slash and the
    // path.
    return Defaults.P4_DEPOT_PREFIX + _branch + '/' + path;
  }

  private APIDiffFile loadDiff(String path, boolean ignoreBranchVersions) throws IOException
  {
    String depotPath = depotPath(path);

    TFile file;
    File resolved = FileUtil.resolvePerforcePath(depotPath);
    if (resolved != null)
    {
      file = TFileFactory.file(resolved);
    }
    else
    {
      InputSupplier<InputStream> input = FileUtil.retrieveContents(depotPath);
      // The in-memory file is named by the depot path and overwritten, then closed by the try
      // block before the APIDiffFile reads it.
      file = TFileFactory.inMemory().file(depotPath);
      try (OutputStream out = file.outputStream(OutputMode.OVERWRITE))
      {
        ByteStreams.copy(input, out);
      }
    }

    return new APIDiffFile(file, ignoreBranchVersions);
  }
}
