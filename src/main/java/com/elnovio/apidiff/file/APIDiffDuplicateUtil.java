package com.elnovio.apidiff.file;

import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.records.ApiDiffAnnotation;
import com.elnovio.apidiff.records.RemoveAPIDiff;
import com.elnovio.apidiff.shaded.com.google.common.base.Objects;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.util.FileUtil;
import com.elnovio.apidiff.version.ProductVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * Flags APIDiffs that cover the same feature in the same dump for one app. It also settles pairs
 * where one side is an empty record whose file is on disk.
 */
public class APIDiffDuplicateUtil {

  public static void markDuplicateAPIDiffs(String appName, Iterable<APIDiff> apiDiffs) {
    // Map feature+buildVersion->APIDiff to appropriately mark duplicates
    Map<FeatureAndDumpId, APIDiff> registeredApiDiffsByFeatureAndDumpId = new HashMap<FeatureAndDumpId, APIDiff>();
    for (APIDiff diff : apiDiffs) {
      ProductVersion id = diff.getAssociatedDump(appName);
      if (id != null) { // unassociated APIDiffs will not yet be in a dump
        // Records must arrive with no unresolved-duplicate flag set; this is checked only with
        // -ea.
        assert !(diff.getDuplicateState().isUnresolvedDuplicate());

        processNewRecord(registeredApiDiffsByFeatureAndDumpId, diff, id, appName);
      }
    }
  }
  
  private static void processNewRecord(Map<FeatureAndDumpId, APIDiff> apiDiffsByFeatureAndDumpId, APIDiff newRecord, ProductVersion dumpId, String appName) {
    FeatureAndDumpId key = new FeatureAndDumpId(newRecord.getFeature(), dumpId);

    // put returns the record seen earlier for this key, so the newest record takes the slot first.
    // The branches below put the old one back when it should win.
    APIDiff oldRecord = apiDiffsByFeatureAndDumpId.put(key, newRecord);
    // When exactly one record is marked IGNORE and the two come from different files, they are not
    // duplicates, and the new record keeps the slot.
    if (oldRecord != null && !isIgnoreRecord(oldRecord, newRecord)) {
      // An empty removal yields to the other record, but only when its file is on the physical
      // file system.
      if (isRecordEmptyRemoval(oldRecord) && FileUtil.fileIsOnPhysicalFileSystem(oldRecord.getSourceFile())) {
        // Swap old and new with the old being an automatic removal. We expect the new one to have the justification
        copyOldDupStateToNewStateAndRemoveOldAPIDump(appName, oldRecord, newRecord);
        // Don't need to flag this for duplication since it's bogus.
      } else if (isRecordEmptyRemoval(newRecord) && FileUtil.fileIsOnPhysicalFileSystem(newRecord.getSourceFile())) {
        // Give the slot back to the old record and detach the empty new one from this dump.
        apiDiffsByFeatureAndDumpId.put(key, oldRecord);
        newRecord.removeAssociatedDump(appName);
      } else {
        // With the same record class and the same feature line, an empty record on disk yields to
        // the other one without being flagged.
        if (oldRecord.getClass().equals(newRecord.getClass()) && oldRecord.getFeatureLine().equals(newRecord.getFeatureLine())) {
          if (isRecordEmpty(oldRecord) && FileUtil.fileIsOnPhysicalFileSystem(oldRecord.getSourceFile())) {
            // Swap old and new with the old being empty. We expect the new one to have the justification
            copyOldDupStateToNewStateAndRemoveOldAPIDump(appName, oldRecord, newRecord);
            // Once again no duplications since it's bogus
            return;
          } else if (isRecordEmpty(newRecord) && FileUtil.fileIsOnPhysicalFileSystem(newRecord.getSourceFile())) {
            apiDiffsByFeatureAndDumpId.put(key, oldRecord);
            newRecord.removeAssociatedDump(appName);
            return;
          }
        }
        // Anything else is a real conflict, so both sides are flagged. With three or more records,
        // each later one is compared only with the one currently held in the slot.
        oldRecord.getDuplicateState().setUnresolvedDuplicate(true);
        newRecord.getDuplicateState().setUnresolvedDuplicate(true);
      }
    }
  }

  private static boolean isIgnoreRecord(APIDiff<?> r1, APIDiff<?> r2) {
    Predicate<APIDiff> ignorePredicate = ApiDiffAnnotation.IGNORE.has();
    // True when exactly one of the two has the IGNORE annotation and their source files differ.
    return ignorePredicate.apply(r1) != ignorePredicate.apply(r2) && !Objects.equal(r1.getSourceFile(), r2.getSourceFile());
  }

  /*
   * @param appName
   * @param oldRecord This is the potentially bogus automatic record. We mark it as a resolved duplicate and remove the
   * dump
   * @param newRecord This is the one we really care about and that we keep
   */
  @SuppressWarnings("unchecked")
  private static void copyOldDupStateToNewStateAndRemoveOldAPIDump(String appName, APIDiff oldRecord, APIDiff newRecord) {
    // The surviving record takes over any flag the discarded one got from an earlier clash.
    newRecord.getDuplicateState().setUnresolvedDuplicate(oldRecord.getDuplicateState().isUnresolvedDuplicate());
    oldRecord.getDuplicateState().setUnresolvedDuplicate(false);
    oldRecord.removeAssociatedDump(appName);
  }

  private static boolean isRecordEmptyRemoval(APIDiff record) {
    return record instanceof RemoveAPIDiff && isRecordEmpty(record);
  }

  private static boolean isRecordEmpty(APIDiff record) {
    // Empty means no dev comment and no public description; annotations and dumps are not
    // considered.
    return (record.getDevComment() == null && record.getPublicDescription() == null);
  }

  /**
   * Map key; both the feature and the dump version must match, and nulls are allowed.
   */
  private static class FeatureAndDumpId {
    private final ISimplePrimaryRecord _feature;
    private final ProductVersion _dumpId;

    public FeatureAndDumpId(ISimplePrimaryRecord feature, ProductVersion dumpId) {
      _feature = feature;
      _dumpId = dumpId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      FeatureAndDumpId that = (FeatureAndDumpId) o;

      if (_dumpId != null ? !_dumpId.equals(that._dumpId) : that._dumpId != null) return false;
      if (_feature != null ? !_feature.equals(that._feature) : that._feature != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = _feature != null ? _feature.hashCode() : 0;
      result = 31 * result + (_dumpId != null ? _dumpId.hashCode() : 0);
      return result;
    }
  }

}
