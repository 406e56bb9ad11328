/*
 * Indexes a list of diff nodes by the feature each diff applies to, and separately by the new
 * feature of each rename. Lookups can therefore go forward from an old record or backward from a
 * renamed one. Both maps are filled once in the constructor and never changed afterward.
 */
package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;
import com.elnovio.apidiff.records.RemoveAPIDiff;
import com.elnovio.apidiff.records.RenameAPIDiff;
import com.elnovio.apidiff.shaded.com.google.common.collect.HashMultimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class APIDiffCache {
  private Multimap<ISimplePrimaryRecord, APIDiffNode> _recordToApiDiff;
  private Map<ISimplePrimaryRecord, APIDiffNode> _recordToRename;

  public APIDiffCache(final List<APIDiffNode> apiDiffsOverlay)
  {
    // A HashMultimap keeps a node once per feature, so a repeated node in the list is stored only
    // once.
    _recordToApiDiff = HashMultimap.create();
    for (APIDiffNode diffNode : apiDiffsOverlay)
     _recordToApiDiff.put(diffNode.apiDiff.getFeature(), diffNode);
    _recordToRename = Maps.newHashMap();
    for (APIDiffNode node : apiDiffsOverlay) {
      if (node.apiDiff instanceof RenameAPIDiff) {
        // If two renames produce the same new feature, the later one in the list replaces the
        // earlier.
        _recordToRename.put(((RenameAPIDiff)node.apiDiff).getRenamedFeature(), node);
      }
    }
  }

  public APIDiffNode getDiffForRecord(ISimplePrimaryRecord record) {
    Collection<APIDiffNode> diffNodes = _recordToApiDiff.get(record);
    // With several diffs for one record, the first remove or rename found is returned. A
    // HashMultimap gives no fixed order, and if none of them is a remove or rename the result is
    // null.
    if (diffNodes.size()>1) {
      for (APIDiffNode diffNode : diffNodes) {
        if (diffNode.apiDiff instanceof RemoveAPIDiff || diffNode.apiDiff instanceof RenameAPIDiff) {
          return diffNode;
        }
      }
    }
    else if (diffNodes.iterator().hasNext()) {
      return diffNodes.iterator().next();
    }

    return null;
  }

  public APIDiffNode getDiffForRecordBackward(ISimplePrimaryRecord feature) {
    return _recordToRename.get(feature);
  }

  public Collection<APIDiffNode> allDiffNodes() {
    return Collections.unmodifiableCollection(_recordToApiDiff.values());
  }
}
