package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.apidump.APIDiffCache;
import com.elnovio.apidiff.apidump.APIDiffGenerator;
import com.elnovio.apidiff.apidump.APIDiffNode;
import com.elnovio.apidiff.apidump.APIDumpFile;
import com.elnovio.apidiff.apidump.DeprecationGenerator;
import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.features.simple.SimpleOwnedRecord;
import com.elnovio.apidiff.features.simple.SimplePropertyRecord;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.records.AddAPIDiff;
import com.elnovio.apidiff.records.IOwnedAPIDiff;
import com.elnovio.apidiff.records.ITypeAPIDiff;
import com.elnovio.apidiff.records.RemoveAPIDiff;
import com.elnovio.apidiff.records.RenameAPIDiff;
import com.elnovio.apidiff.records.RenameMethodAPIDiff;
import com.elnovio.apidiff.records.RenameOwnedAPIDiff;
import com.elnovio.apidiff.records.RenamePropertyAPIDiff;
import com.elnovio.apidiff.records.RenameTypeAPIDiff;
import com.elnovio.apidiff.shaded.com.google.common.base.Preconditions;
import com.elnovio.apidiff.shaded.com.google.common.collect.HashMultimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Sets;
import com.elnovio.apidiff.version.Version;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Factory class that takes in a list of {@link APIDumpFile}s and returns a {@link VersionTypeChangeSnapshotSet}
 * This class is a utility class of related methods used to convert a flat representation of API changes into a nested tree structure for easy traversal
 */
public class VersionTypeChangeSnapshotSetFactory {

    /**
     * @param versions  List of all versions we are doing diffs for
     * @param files  List of all API dump files we are doing diffs for
     * @param diffFiles - list of diff files that might be relevant for generating the report
     * @param reportMode - the report mode used when generating the diffs
     * @return VersionTypeChangeSnapshotSet representation for the diff file
     */
    public static VersionTypeChangeSnapshotSet makeAllSnapshotsSet(String appName, List<Version> versions, List<APIDumpFile> files, List<APIDiff> diffFiles, ReportMode reportMode) throws IOException, SAXException, ParserConfigurationException {
        APIDiffCache cache;

        Preconditions.checkNotNull(appName, "App name should not be null");
        Preconditions.checkArgument(!appName.isEmpty(), "App name should not be empty");

        Preconditions.checkNotNull(versions, "versions should not be null");
        Preconditions.checkArgument(!versions.isEmpty(), "versions list should not be empty");

        Preconditions.checkNotNull(files, "dumpFiles should not be null");
        Preconditions.checkArgument(!files.isEmpty(), "dump list should not be empty");

        // diffFiles may be empty but must not be null.
        Preconditions.checkNotNull(diffFiles, "diffFiles should not be null");

        //Create DIFFs between dumps.
        Map<Map.Entry<Version,Version>,APIDiffCache> versionToDumpDiff = Maps.newHashMap();
        Iterator<APIDumpFile> dumpFileIterator = files.iterator();
        // The list is non-empty because of the check above, so the first dump can always be taken
        // as the starting point.
        APIDumpFile upgradeFromDump = dumpFileIterator.next();
        cache = null;
        // Only consecutive dumps are diffed. A single dump produces no pair diffs, only the
        // first-to-last diff below.
        while(dumpFileIterator.hasNext()) {
            APIDumpFile upgradeToDump = dumpFileIterator.next();
            Map.Entry<Version,Version> versionPairKey = Maps.immutableEntry(upgradeFromDump.getDumpId().getVersion(),upgradeToDump.getDumpId().getVersion());
            // If a version pair repeats, the first diff is kept and no new one is generated.
            if (versionToDumpDiff.containsKey(versionPairKey)) {
                upgradeFromDump = upgradeToDump;
            } else {
                // The previous pair's cache is passed in, and the result becomes the cache for
                // this pair.
                cache = APIDiffGenerator.dumpDiff(reportMode, upgradeFromDump, upgradeToDump, diffFiles,cache);
                versionToDumpDiff.put(versionPairKey,cache);
                upgradeFromDump = upgradeToDump;
            }
        }

        // Create a DIFF between the first and last version in the list of dumps
        APIDumpFile dumpFrom = files.get(0);
        APIDumpFile dumpTo = files.get(files.size()-1);
        // The report lists this direct first-to-last diff. The pairwise caches are used only to
        // look up annotations.
        cache = APIDiffGenerator.dumpDiff(reportMode, dumpFrom, dumpTo, diffFiles);
        Collection<APIDiffNode> apiDiffs = cache.allDiffNodes();

        // Fill in the public descriptions of unannotated diffs if they were annotated in another intermediate version
        List<APIDiff> changeAPIDiffs = Lists.newArrayList();
        List<APIDiff> addedAPIDiffs  = Lists.newArrayList();
        APIDiff realAPIDiff;
        for (APIDiffNode change:apiDiffs) {
            // Additions are split off and go into their own snapshot map.
            realAPIDiff = findAnnotatedChange(versions,versionToDumpDiff,change,dumpTo);
            if(realAPIDiff instanceof AddAPIDiff) {
                addedAPIDiffs.add(realAPIDiff);
            } else {
                changeAPIDiffs.add(realAPIDiff);
            }
        }

        // There are separate maps, so one type can appear in a changed, an added and a deprecated
        // snapshot at the same time. All three end up in the set.
        Map<SimpleBasicTypeRecord, VersionTypeChangeSnapshot> snapshots               = Maps.newHashMap();
        Map<SimpleBasicTypeRecord, VersionTypeChangeSnapshot> addedSnapshots          = Maps.newHashMap();
        Map<SimpleBasicTypeRecord, VersionTypeChangeSnapshot> deprecatedSnapshots     = Maps.newHashMap();
        HashMap<SimpleBasicTypeRecord,SimpleBasicTypeRecord>  renameTypeToNewType     = Maps.newHashMap(); // Maps old Type name to new Type name
        Map<SimpleOwnedRecord, SimpleOwnedRecord>             renameOwnedTypeToNewType= Maps.newHashMap(); // Maps old feature name to new feature name

        // Changes are processed before additions, so type renames found among the changes are
        // already in the map when added feature changes are built.
        createSnapshots(changeAPIDiffs,snapshots,renameTypeToNewType,renameOwnedTypeToNewType);
        createSnapshots(addedAPIDiffs,addedSnapshots,renameTypeToNewType,renameOwnedTypeToNewType);

        Multimap<SimpleBasicTypeRecord, OwnedFeatureChangeWithSignature> deprecatedFeatures = HashMultimap.create();
        List<TypeChange> deprecatedTypes = Lists.newArrayList();

        DeprecationGenerator dg = DeprecationGenerator.builder()
                .withFromDump                (dumpFrom)
                .withToDump                  (dumpTo)
                .withTypeRenames             (renameTypeToNewType)
                .withOwnedRecordRenames      (renameOwnedTypeToNewType)
                .withDeprecatedTypes         (deprecatedTypes)
                .withDeprecatedFeatures      (deprecatedFeatures)
                .withReportMode              (reportMode)
                .createDeprecationGenerator  ();

        // This must run after both createSnapshots calls, because the rename maps it was given are
        // filled there. It is expected to fill deprecatedTypes and deprecatedFeatures, which are
        // read next.
        dg.deprecatedFeatures();

        createDeprecatedSnapshots(deprecatedTypes,deprecatedFeatures,deprecatedSnapshots);

        final VersionTypeChangeSnapshotSet snapshotSet = new VersionTypeChangeSnapshotSet();
        snapshotSet.getSnapshots().addAll(snapshots.values());
        snapshotSet.getSnapshots().addAll(addedSnapshots.values());
        snapshotSet.getSnapshots().addAll(deprecatedSnapshots.values());
        return snapshotSet;
    }


    static void createDeprecatedSnapshots(List<TypeChange> deprecatedTypes, Multimap<SimpleBasicTypeRecord, OwnedFeatureChangeWithSignature> typeToDeprecatedFeatures, Map<SimpleBasicTypeRecord, VersionTypeChangeSnapshot> snapshots) {
        VersionTypeChangeSnapshot snapshot;

        // Deprecated types are added first, so the feature loop below attaches to their snapshots.
        // A type listed twice keeps only the later snapshot.
        for(TypeChange change:deprecatedTypes) {
            snapshot = new VersionTypeChangeSnapshot(change.getChangedFeature());
            snapshots.put(snapshot.getTypeSignature(),snapshot);
            snapshot.setTypeChange(change);
        }

        for(SimpleBasicTypeRecord type:typeToDeprecatedFeatures.keySet()) {
            snapshot = snapshots.get(type);
            // A type that only has deprecated features gets a snapshot with a null type change.
            if (null == snapshot) {
                snapshot = new VersionTypeChangeSnapshot(type);
                snapshots.put(snapshot.getTypeSignature(),snapshot);
            }
            snapshot.getOwnedFeatureChanges().addAll(typeToDeprecatedFeatures.get(type));
        }

    }

    /**
     * Walk through list of APIDiff and throw them into a nested snapshot structure
    **/
    private static void createSnapshots(List<APIDiff> correctAPIDiffs, Map<SimpleBasicTypeRecord, VersionTypeChangeSnapshot> snapshots, HashMap<SimpleBasicTypeRecord,SimpleBasicTypeRecord> oldTypesToNewTypes, Map<SimpleOwnedRecord, SimpleOwnedRecord> ownedRecordRenames) {
        VersionTypeChangeSnapshot snapshot;
        Set<ISimplePrimaryRecord> verifyTypeSignaturesUnique = Sets.newHashSet();

        // Generate type change snapshots
        for (APIDiff diff : correctAPIDiffs) {

            if (diff instanceof ITypeAPIDiff) {
                snapshot = new VersionTypeChangeSnapshot(((ITypeAPIDiff)diff).getFeature());
                // The snapshot is stored before the uniqueness check. A duplicate therefore
                // overwrites the earlier one, but the exception is still thrown.
                snapshots.put(snapshot.getTypeSignature(),snapshot);
                snapshot.setTypeChange(((ITypeAPIDiff)diff).getTypeChange());

                // Track type renames
                if (diff instanceof RenameTypeAPIDiff) {
                    oldTypesToNewTypes.put(((RenameTypeAPIDiff)diff).getFeature(),((RenameTypeAPIDiff)diff).getRenamedFeature());
                }

                // The same type may appear in only one type diff. A second diff for it, for
                // example a rename along two paths, aborts the whole report.
                if (verifyTypeSignaturesUnique.contains(diff.getFeature())) {
                    throw new IllegalStateException("Multiple upgrade paths existed for \"" + ((ITypeAPIDiff)diff).getFeature().getName()+ "\"");
                }
                verifyTypeSignaturesUnique.add(diff.getFeature());
            }
        }

        // Generate owned feature snapshots
        for (APIDiff diff : correctAPIDiffs) {
            if (diff instanceof IOwnedAPIDiff) {
                if (diff instanceof RenameOwnedAPIDiff) {
                    @SuppressWarnings("unchecked")
                    RenameOwnedAPIDiff<SimpleOwnedRecord<?>> renameDiff = (RenameOwnedAPIDiff<SimpleOwnedRecord<?>>)diff;
                    // Owned renames recorded here are passed on to the DeprecationGenerator.
                    ownedRecordRenames.put(renameDiff.getFeature(),renameDiff.getRenamedFeature());
                }

                snapshot = snapshots.get(((IOwnedAPIDiff)diff).getFeature().getOwningType());

                // A feature whose type has no type-level diff gets a snapshot with a null type
                // change.
                if (null == snapshot) {
                    snapshot = new VersionTypeChangeSnapshot(((IOwnedAPIDiff)diff).getFeature().getOwningType());
                    snapshots.put(snapshot.getTypeSignature(),snapshot);
                }
                snapshot.getOwnedFeatureChanges().add(((IOwnedAPIDiff)diff).getChange(oldTypesToNewTypes));
            }
        }
    }

    /**
     * Walks up the list of {@link APIDiffCache} to find the first cache with an APIDiff with the same signature to see if it is annotated
     *
     * @param versions        List of all versions in order
     * @param versionToDumpDiff  Maps the versionpair to the diffcache for that pair
     * @param change                APIDiff whose public annotation we want to populate
     * @param finalDump         Dump of the last version, used to check that a renamed feature still exists
     * @return APIDiff
     */
    private static APIDiff findAnnotatedChange(List<Version> versions, Map<Map.Entry<Version, Version>, APIDiffCache> versionToDumpDiff, APIDiffNode change, APIDumpFile finalDump) {
        // Check if we need to go up the stream.  If our description exists and is not empty, or this is an addition, return our current object as is
        String description = change.apiDiff.getPublicDescription();
        // Annotated diffs and additions are returned as they are. Only unannotated removals and
        // renames are looked up.
        if ((description != null && !description.isEmpty()) || change.apiDiff instanceof AddAPIDiff) {
            return change.apiDiff;
        }

        // Look in prior diff points for annotations on Remove APIDiffs or RenameAPIDiffs
        List<Version> reversed = Lists.reverse(versions);
        Iterator<Version> vItr = reversed.iterator();

        Version toVersion = vItr.next();
        Version fromVersion;
        APIDiffNode priorChange;
        RenameAPIDiff diff;
        APIDiffCache cache;
        while (vItr.hasNext()) {
            fromVersion = vItr.next();
            // The versions must be the dump versions in the same order, so that every consecutive
            // pair has a cache here.
            cache = versionToDumpDiff.get(Maps.immutableEntry(fromVersion, toVersion));
            priorChange = cache.getDiffForRecord(change.apiDiff.getFeature());

            if (null != priorChange) {

                // An annotated removal at any step takes the place of the unannotated final diff.
                if (priorChange.apiDiff instanceof RemoveAPIDiff
                        && (priorChange.apiDiff.getPublicDescription() != null && !priorChange.apiDiff.getPublicDescription().isEmpty())) {
                    // Remove APIDiff is annotated
                    return priorChange.apiDiff;
                }

                // Walk down the rename chain to find a rename whose target exists in the final dump
                if (priorChange.apiDiff instanceof RenameAPIDiff) {
                    // A rename counts only if its chain reaches a feature that is still in the
                    // final dump.
                    diff = traverseDown(priorChange,change,finalDump);
                    if (null != diff) {
                        return diff;
                    }
                }
            }
            toVersion = fromVersion;
        }
        // If no step has an annotation, the original unannotated diff is returned.
        return change.apiDiff;
    }


    /**
     * This follows getNext links and returns null at the first removal or when the chain ends.
     */
    private static RenameAPIDiff traverseDown(APIDiffNode trav,APIDiffNode change,APIDumpFile finalDump) {
        RenameAPIDiff rename;
        while(null != trav) {

            if (trav.apiDiff instanceof RemoveAPIDiff) {
                return null;
            }

            // Every chain node that is not a removal is expected to be a rename.
            rename = (RenameAPIDiff)trav.apiDiff;
            // The new diff goes from the original feature straight to the surviving name. If A was
            // renamed to B and then to C, and C is in the final dump, the result is A to C.
            if (finalDump.containsFeature(rename.getRenamedFeature())) {
                if (rename instanceof RenameTypeAPIDiff) {
                    SimpleBasicTypeRecord oldType = (SimpleBasicTypeRecord) change.apiDiff.getFeature();
                    SimpleBasicTypeRecord newType = (SimpleBasicTypeRecord) rename.getRenamedFeature();
                    return new RenameTypeAPIDiff(oldType, newType);
                } else if (rename instanceof RenameMethodAPIDiff) {
                    SimpleMethodRecord oldMethod = (SimpleMethodRecord) change.apiDiff.getFeature();
                    SimpleMethodRecord newMethod = (SimpleMethodRecord) rename.getRenamedFeature();
                    return new RenameMethodAPIDiff(oldMethod, newMethod);
                } else if (rename instanceof RenamePropertyAPIDiff) {
                    SimplePropertyRecord oldProp = (SimplePropertyRecord) change.apiDiff.getFeature();
                    SimplePropertyRecord newProp = (SimplePropertyRecord) rename.getRenamedFeature();
                    return new RenamePropertyAPIDiff(oldProp, newProp);
                }
            }

            // When the target is missing from the final dump, the walk continues along the chain.
            trav = trav.getNext();
        }
        return null;
    }
}
