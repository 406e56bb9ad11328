/*
 * Fails a run when any record across the given apidiff files is in an unresolved duplicate state,
 * and builds a report that groups those records by feature. isFailureNeeded only decides;
 * genFailureMessage rescans the same files and lists each duplicate with its source file path.
 */
package com.elnovio.apidiff.failconditions;

import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;
import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnresolvableDuplicateCondition extends FailCondition {

  private APIDiffFile[] _apiDiffFiles;

  /**
   * The varargs array is kept as given, and both methods walk it in array order.
   */
  public UnresolvableDuplicateCondition(APIDiffFile... apiDiffFiles) {
    _apiDiffFiles = apiDiffFiles;
  }

  @Override
  public boolean isFailureNeeded() {
    // Returns at the first unresolved duplicate, so any later records are not visited.
    for (APIDiff record : Iterables.concat(_apiDiffFiles)) {
      if (record.getDuplicateState().isUnresolvedDuplicate()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String genFailureMessage() {
    // Groups by the feature's equals and hashCode, so records for equal features land in one set,
    // each set keeping scan order.
    HashMap<ISimplePrimaryRecord, List<APIDiff>> duplicatesByFeature = new HashMap<>();
    for (APIDiff record : Iterables.concat(_apiDiffFiles)) {
      if (record.getDuplicateState().isUnresolvedDuplicate()) {
        ISimplePrimaryRecord feature = record.getFeature();
        if (!duplicatesByFeature.containsKey(feature)) {
          duplicatesByFeature.put(feature, new ArrayList<>());
        }
        duplicatesByFeature.get(feature).add(record);
      }
    }

    StringBuilder sb = new StringBuilder();
    sb.append("There are unresolvable duplicate records exist in an apidiffs.txt file.\n" +
            "Resolve these conflicts and then re-run the test.\n\n" +
            "*** START DUPLICATES ****\n")
            .append("\n");

    // Sets come out in HashMap order, which need not match the order in which features were first
    // seen.
    for (ISimplePrimaryRecord feature : duplicatesByFeature.keySet()) {
      sb.append("***** Start duplicate set for ").append(feature.toString()).append("\n");
      for (APIDiff record : duplicatesByFeature.get(feature)) {
        sb.append("Exception: ").append(record.getFullFeatureLine()).append(" [").append(record.getSourceFile().path()).append("]\n");
      }
      sb.append("***** End duplicate set for ").append(feature.toString()).append("\n\n");
    }
    sb.append("*** END DUPLICATES ***");
    return sb.toString();
  }
}
