package com.elnovio.apidiff.file;

import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.records.ITypeAPIDiff;
import com.elnovio.apidiff.records.RenameAPIDiff;
import com.elnovio.apidiff.shaded.com.google.common.base.Joiner;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableList;
import com.elnovio.apidiff.version.ProductVersion;
import com.elnovio.apidiff.version.Version;

import java.util.List;
import java.util.Set;

/**
 * Helpers over the records of exception files.
 */
public class APIDiffUtil {

  private APIDiffUtil() {
  }

  public static String join(Object[] parts, char separator) {
    return Joiner.on(separator).join(parts);
  }

  /**
   * An empty iterable for null, else the value alone.
   */
  public static <T> Iterable<T> iterableValue(T value) {
    return value == null ? ImmutableList.<T>of() : ImmutableList.of(value);
  }

  /**
   * Renames and display key type records: the records that must carry no public description.
   */
  public static boolean apidiffIsRenameRecordOrDisplayKey(APIDiff record) {
    return record instanceof RenameAPIDiff || (record instanceof ITypeAPIDiff && ((ITypeAPIDiff) record).isDisplayKey());
  }

  public static void removePublicDescriptionFromRenamesAndDisplayKeys(List<APIDiff> records) {
    for (APIDiff record : records) {
      if (apidiffIsRenameRecordOrDisplayKey(record)) {
        record.setPublicDescription(null);
      }
    }
  }

  /**
   * Drops each record's association with a released version of the product that is not among the
   * given versions. Branch associations stay.
   */
  public static void removeExtraVersions(APIDiffFile diffFile, final String product, final Set<Version> versions) {
    for (APIDiff record : diffFile.getApiDiffs()) {
      record.removeAssociatedDumps(new Predicate<ProductVersion>() {
        @Override
        public boolean apply(ProductVersion dump) {
          return dump.getApp().equals(product) && !dump.getVersion().isBranch() && !versions.contains(dump.getVersion());
        }
      });
    }
  }

  /**
   * Removes from the file the records that have no associated dump left.
   */
  public static void removeUnassociatedRecords(APIDiffFile diffFile) {
    diffFile.removeApiDiffs(new Predicate<APIDiff>() {
      @Override
      public boolean apply(APIDiff record) {
        return record.getAssociatedDumps().isEmpty();
      }
    });
  }
}
