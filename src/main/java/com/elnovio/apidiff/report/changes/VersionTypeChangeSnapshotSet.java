package com.elnovio.apidiff.report.changes;

import java.util.ArrayList;
import java.util.Collection;

/**
 *  Holds a collection of type change snapshots
 */
public class VersionTypeChangeSnapshotSet {
    /**
     * This is a list, so duplicate snapshots are kept and insertion order is preserved.
     */
    private Collection<VersionTypeChangeSnapshot> _snapshots = new ArrayList<>();

    public Collection<VersionTypeChangeSnapshot> getSnapshots() {
        return _snapshots;
    }
}
