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

/**
 * Indexes overlay diffs by their feature. Renames are also indexed by the renamed feature for
 * backward lookup.
 */
public class APIDumpFileCache {
    private Multimap<ISimplePrimaryRecord, APIDiffNode> _recordToApiDiff = HashMultimap.create();
    private Map<ISimplePrimaryRecord, APIDiffNode> _recordToRename;

    public APIDumpFileCache(List<APIDiffNode> apiDiffsOverlay) {

        for (APIDiffNode diffNode : apiDiffsOverlay) {
            _recordToApiDiff.put(diffNode.apiDiff.getFeature(), diffNode);
        }

        _recordToRename = Maps.newHashMap();
        for (APIDiffNode node : apiDiffsOverlay) {
            if (node.apiDiff instanceof RenameAPIDiff) {
                // A later rename to the same renamed feature replaces an earlier one.
                _recordToRename.put(((RenameAPIDiff) node.apiDiff).getRenamedFeature(), node);
            }
        }
    }

    /** If there is only one diff for the feature, that diff is returned.
     *  If there are several, the first remove or rename diff is returned, or null if there is none.
     **/
    public APIDiffNode getDiffForRecord(ISimplePrimaryRecord record) {
        Collection<APIDiffNode> diffNodes = _recordToApiDiff.get(record);
        // Several diffs come back in hash multimap order. If more than one is a remove or rename,
        // which one is returned is not fixed. Null if none of them is.
        if (diffNodes.size() > 1) {
            //More than one diff for this feature; return the first remove or rename.
            for (APIDiffNode diffNode : diffNodes) {
                if (diffNode.apiDiff instanceof RemoveAPIDiff || diffNode.apiDiff instanceof RenameAPIDiff) {
                    return diffNode;
                }
            }
        } else if (diffNodes.iterator().hasNext()) {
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
