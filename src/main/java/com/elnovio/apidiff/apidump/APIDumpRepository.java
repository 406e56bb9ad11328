package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.shaded.com.google.common.io.InputSupplier;
import com.elnovio.apidiff.util.ScmAdapterException;
import com.elnovio.apidiff.version.ProductVersion;

import java.io.IOException;
import java.io.InputStream;

/**
 * Repository for loading and saving APIDump's.
 */
public interface APIDumpRepository {
  /**
   * Get the desired location of where the Zip File is located.
   * @return String
   */
  String getRoot();

  /**
   * Get the version of the dump repo.
   * @return String.
   */
  String getVersion();

  /**
   * Check if the repository has an apidump file with the specified Version.
   * @param dumpId ProductVersion
   * @return boolean
   * @throws ScmAdapterException
   */
  boolean hasDump(ProductVersion dumpId) throws ScmAdapterException;

  /**
   * Load a zip file of apidumps.
   * @return InputSupplier<InputStream>
   * @throws Exception
   */
  InputSupplier<InputStream> loadDump(ProductVersion dumpId) throws Exception;

  /**
   * Save a zip file of apidumps.
   * @param file InputSupplier<? extends InputStream>
   * @throws IOException
   */
  void saveDump(ProductVersion dumpId, InputSupplier<? extends InputStream> file) throws IOException;
}
