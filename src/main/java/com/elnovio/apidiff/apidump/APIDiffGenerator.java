/*
 * Compares two API dumps and produces an APIDiffCache of diff nodes for removed, renamed and added
 * types, properties, methods and implemented interfaces. The constructor filters the supplied
 * diffs and pairs each old type with a new type, and generate then runs a changes pass, an
 * additions pass, or both, depending on the ReportMode. Both passes route type-level findings
 * through appendDiff. There, a supplied diff keyed by the affected feature replaces a newly built
 * one. When a previous cache is given, a reused rename is also linked from that cache's matching
 * node to the new node.
 */
package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.api.APIBasicTypeRecord;
import com.elnovio.apidiff.features.api.APIExtendableTypeRecord;
import com.elnovio.apidiff.features.api.APIMethodRecord;
import com.elnovio.apidiff.features.api.APIParameterizedTypeRecord;
import com.elnovio.apidiff.features.api.APIPropertyRecord;
import com.elnovio.apidiff.features.api.APITypeRecord;
import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;
import com.elnovio.apidiff.features.simple.ISimpleRecord;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleImplementedInterfaceRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.features.simple.SimplePropertyRecord;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.records.AddImplementedInterfaceAPIDiff;
import com.elnovio.apidiff.records.AddMethodAPIDiff;
import com.elnovio.apidiff.records.AddPropertyAPIDiff;
import com.elnovio.apidiff.records.AddTypeApiDiff;
import com.elnovio.apidiff.records.RemoveImplementedInterfaceAPIDiff;
import com.elnovio.apidiff.records.RemoveTypeAPIDiff;
import com.elnovio.apidiff.records.RenameAPIDiff;
import com.elnovio.apidiff.report.changes.ReportMode;
import com.elnovio.apidiff.shaded.com.google.common.base.Function;
import com.elnovio.apidiff.shaded.com.google.common.base.Objects;
import com.elnovio.apidiff.shaded.com.google.common.base.Preconditions;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.base.Supplier;
import com.elnovio.apidiff.shaded.com.google.common.collect.ArrayListMultimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimaps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class APIDiffGenerator {
  private final ReportMode _mode;
  private final APIDumpFile _fromDump;
  private final APIDumpFile _toDump;
  /**
   * Holds only the supplied diffs that passed the constructor filter. Both passes and the type
   * mapping read this list, never the raw input.
   */
  private final List<APIDiff> _diffFiles;
  /**
   * May be null, in which case addEdge links nothing.
   */
  private final APIDiffCache _lastDiff;
  /**
   * Both type maps are keyed by the simple form of a type. This lets findTypeRemovals compare the
   * two dumps by key.
   */
  private final Map<SimpleBasicTypeRecord, APIBasicTypeRecord> _oldTypes;
  private final Map<SimpleBasicTypeRecord, APIBasicTypeRecord> _newTypes;
  /**
   * Pairs each old type with its counterpart in the new dump, taking the filtered diffs into
   * account. Types absent from the keys or values have no counterpart.
   */
  private final Map<APIBasicTypeRecord, APIBasicTypeRecord> _mapOldToNewTypes;

  private APIDiffGenerator(ReportMode mode, APIDumpFile fromDump, APIDumpFile toDump, List<APIDiff> diffFiles, APIDiffCache lastDiff) {
    _mode = mode;
    _fromDump = fromDump;
    _toDump = toDump;
    _lastDiff = lastDiff;
    // A diff survives only if its feature exists in the from dump and getAssociatedDump returns a
    // non-null dump for this pair. All other diffs are dropped before any map is built from them.
    _diffFiles = Lists.newArrayList(Iterables.filter(diffFiles, new Predicate<APIDiff>() {
      @Override
      public boolean apply(APIDiff record) {
        if (!_fromDump.containsFeature(record.getFeature())) {
          return false;
        }
        return record.getAssociatedDump(_fromDump, _toDump) != null;
      }
    }));
    _oldTypes = _fromDump.getTypesBySimpleRepresentation();
    _newTypes = _toDump.getTypesBySimpleRepresentation();
    // Must follow the assignment of _diffFiles, because the mapping is computed from the filtered
    // list rather than the constructor argument.
    _mapOldToNewTypes = APIDumpFileComparator.mapOldTypesToNewTypes(_fromDump, _toDump, _diffFiles);
  }

  public static APIDiffCache dumpDiff(ReportMode mode, APIDumpFile fromDump, APIDumpFile toDump, List<APIDiff> diffFiles, APIDiffCache lastDiff) {
    return new APIDiffGenerator(mode, fromDump, toDump, diffFiles, lastDiff).generate();
  }

  /**
   * Passes no previous cache, so reused rename diffs are never chained to earlier nodes.
   */
  public static APIDiffCache dumpDiff(ReportMode mode, APIDumpFile dumpFrom, APIDumpFile dumpTo, List<APIDiff> diffFiles) {
    return dumpDiff(mode, dumpFrom, dumpTo, diffFiles, null);
  }

  /**
   * The three addDiff overloads always append a fresh node. Unlike appendDiff, they neither look
   * up supplied diffs nor check for duplicates.
   */
  private static void addDiff(List<APIDiffNode> apiDiffsOverlay, APIPropertyRecord newProp) {
    SimplePropertyRecord prop = newProp.genSimple();
    AddPropertyAPIDiff diff = new AddPropertyAPIDiff(prop);
    apiDiffsOverlay.add(new APIDiffNode(diff));
  }

  private static void addDiff(List<APIDiffNode> apiDiffsOverlay, APIMethodRecord newMethod) {
    SimpleMethodRecord method = newMethod.genSimple();
    AddMethodAPIDiff diff = new AddMethodAPIDiff(method);
    apiDiffsOverlay.add(new APIDiffNode(diff));
  }

  /**
   * owner is the type that gained the interface. The record pairs the simple forms of owner and
   * interface.
   */
  private static void addDiff(List<APIDiffNode> apiDiffsOverlay, APIBasicTypeRecord owner, APITypeRecord newInterface) {
    AddImplementedInterfaceAPIDiff diff = new AddImplementedInterfaceAPIDiff(new SimpleImplementedInterfaceRecord(owner.genSimple(), newInterface.genSimple()));
    apiDiffsOverlay.add(new APIDiffNode(diff));
  }

  private APIDiffCache generate() {
    List<APIDiffNode> apiDiffsOverlay = Lists.newArrayList();
    // Built from the old-to-new mapping and shared by every property and method comparison in both
    // passes.
    DiffEnvironment diffEnv = new DiffEnvironment(_mapOldToNewTypes);
    // The changes pass runs first, so in a mode that enables both passes, removal and rename nodes
    // come before addition nodes in the list.
    if (ReportMode.isChangeMode(_mode)) {
      generateChanges(apiDiffsOverlay, diffEnv);
    }

    if (ReportMode.isAddMode(_mode)) {
      generateAdditions(apiDiffsOverlay, diffEnv);
    }
    return new APIDiffCache(apiDiffsOverlay);
  }

  private void generateChanges(List<APIDiffNode> apiDiffsOverlay, DiffEnvironment diffEnv) {
    //find entire type removals
    Set<SimpleBasicTypeRecord> missingTypeRecords = APIDumpFileComparator.findTypeRemovals(_oldTypes, _newTypes, APIDumpFileComparator.FindTypeRemovalsFilter.ONLY_PUBLIC_API);
    // Keys each filtered diff by its feature. If two diffs share a feature, HashMap.put keeps the
    // later one.
    Map<ISimplePrimaryRecord, APIDiff> featureToDiff = Maps.newHashMap();
    for (APIDiff record : _diffFiles) {
      featureToDiff.put(record.getFeature(), record);
    }
    // A removed type reuses any supplied diff for that type, such as a rename. Otherwise a
    // RemoveTypeAPIDiff is built.
    for (final SimpleBasicTypeRecord record : missingTypeRecords) {
      appendDiff(apiDiffsOverlay, featureToDiff, record, new Supplier<APIDiff>() {
        @Override
        public APIDiff get() {
          return new RemoveTypeAPIDiff(record);
        }
      });
    }
    //find owned record removals
    findOwnedRecordRemovals(apiDiffsOverlay, featureToDiff, diffEnv);
  }

  private void generateAdditions(List<APIDiffNode> apiDiffsOverlay, DiffEnvironment diffEnv) {
    //find entire type additions (removals in the reverse direction)
    Set<SimpleBasicTypeRecord> addedTypeRecords = APIDumpFileComparator.findTypeRemovals(_newTypes, _oldTypes, APIDumpFileComparator.FindTypeRemovalsFilter.ONLY_PUBLIC_API);
    //populate the map of renamed types for comparison
    Map<ISimplePrimaryRecord, APIDiff> renamedFeatureToDiff = Maps.newHashMap();
    // Only renames are indexed, keyed by the renamed feature. A type that appears in the new dump
    // because of a rename therefore reuses the rename diff instead of being reported as added.
    for (APIDiff record : _diffFiles) {
      if (record instanceof RenameAPIDiff) {
        renamedFeatureToDiff.put(((RenameAPIDiff) record).getRenamedFeature(), record);
      }
    }
    //append the type addition diff
    for (final SimpleBasicTypeRecord record : addedTypeRecords) {
      appendDiff(apiDiffsOverlay, renamedFeatureToDiff, record, new Supplier<APIDiff>() {
        @Override
        public APIDiff get() {
          return new AddTypeApiDiff(record);
        }
      });
    }
    //find owned record additions
    findOwnedRecordAdditions(apiDiffsOverlay, diffEnv);
  }

  private void findOwnedRecordAdditions(List<APIDiffNode> apiDiffsOverlay, DiffEnvironment diffEnv) {
    // The inverse is a multimap because several old types may map to the same new type. Its keys
    // are exactly the new types that have a counterpart.
    Multimap<APIBasicTypeRecord, APIBasicTypeRecord> mapNewToOldTypes = Multimaps.invertFrom(Multimaps.forMap(_mapOldToNewTypes), ArrayListMultimap.<APIBasicTypeRecord, APIBasicTypeRecord>create());
    for (Map.Entry<APIBasicTypeRecord, APIBasicTypeRecord> kv : _mapOldToNewTypes.entrySet()) {
      APIBasicTypeRecord oldType = kv.getKey();
      APIBasicTypeRecord newType = kv.getValue();
      for (APIPropertyRecord newProp : newType.getProperties()) {
        //new property
        if (oldType.findPropertyForwardsCompatibleWithNewProperty(newProp, diffEnv) == null) {
          addDiff(apiDiffsOverlay, newProp);
        }
      }
      for (APIMethodRecord newMethod : newType.getMethods()) {
        // Getters that isProperty ties to a property are skipped here. Their changes are covered
        // by the property loop above.
        if (!isProperty(newMethod, oldType)) {
          if (oldType.findMethodForwardsCompatibleWithNewMethod(newMethod, diffEnv) == null) {
            addDiff(apiDiffsOverlay, newMethod);
          }
        }
      }
      for (APIExtendableTypeRecord newInterface : getInterfaces(newType)) {
        //skip placeholder types
        if (!newInterface.getBasicType().isElnovioPlaceholder()) {
          // Unlike the property and method checks, which use diffEnv from the old-to-new map, this
          // check uses an environment built from the inverted new-to-old map.
          if (!oldType.isSameOrNarrowingOfType(newInterface, new DiffEnvironment(mapNewToOldTypes))) {
            addDiff(apiDiffsOverlay, newType, newInterface);
          }
        }
      }
    }
    //find new type data
    for (APIBasicTypeRecord newType : _newTypes.values()) {
      if (!mapNewToOldTypes.containsKey(newType)) {
        for (APIMethodRecord newMethod : newType.getMethods()) {
          addDiff(apiDiffsOverlay, newMethod);
        }
        for (APIPropertyRecord newProp : newType.getProperties()) {
          addDiff(apiDiffsOverlay, newProp);
        }
      }
    }
  }

  private void findOwnedRecordRemovals(List<APIDiffNode> apiDiffsOverlay, final Map<ISimplePrimaryRecord, APIDiff> featureToDiff, DiffEnvironment diffEnv) {
    for (Map.Entry<APIBasicTypeRecord, APIBasicTypeRecord> kv : _mapOldToNewTypes.entrySet()) {
      final APIBasicTypeRecord oldType = kv.getKey();
      final APIBasicTypeRecord newType = kv.getValue();
      for (final APIPropertyRecord oldProp : oldType.getProperties()) {
        //old property removed or renamed
        if (newType.findPropertyBackwardsCompatibleWithOldProperty(oldProp, diffEnv) == null) {
          appendDiff(apiDiffsOverlay, featureToDiff, oldProp.genSimple(), new Supplier<APIDiff>() {
            @Override
            public APIDiff get() {
              // No removal diff is built here. If featureToDiff has no entry for the property
              // itself, one must be found through the owning type's parents, or checkNotNull
              // throws a NullPointerException.
              return Preconditions.checkNotNull(oldProp.getOwningType().findParentWithDiffProperty(featureToDiff, oldProp), "Passed diff cannot be null!");
            }
          });
        }
      }
      for (final APIMethodRecord oldMethod : oldType.getMethods()) {
        if (!isProperty(oldMethod, newType)) {
          if (newType.findMethodBackwardsCompatibleWithOldMethod(oldMethod, diffEnv) == null) {
            appendDiff(apiDiffsOverlay, featureToDiff, oldMethod.genSimple(), new Supplier<APIDiff>() {
              @Override
              public APIDiff get() {
                // Same rule as for properties: a missing method must be explained by a supplied
                // diff reachable from its owning type, or the check throws.
                return Preconditions.checkNotNull(oldMethod.getOwningType().findParentWithDiffMethod(featureToDiff, oldMethod), "Passed diff cannot be null!");
              }
            });
          }
        }
      }
      for (final APIExtendableTypeRecord oldInterface : getInterfaces(oldType)) {
        //skip placeholder types
        if (!oldInterface.getBasicType().isElnovioPlaceholder()) {
          //interface might have been removed or renamed
          if (!newType.isSameOrNarrowingOfType(oldInterface, diffEnv)) {
            // Keyed by the interface's basic type, so a supplied diff for that interface type (for
            // example a rename) is reused. Otherwise a RemoveImplementedInterfaceAPIDiff pairs the
            // old owner with the interface.
            appendDiff(apiDiffsOverlay, featureToDiff, oldInterface.getBasicType().genSimple(), new Supplier<APIDiff>() {
              @Override
              public APIDiff get() {
                return new RemoveImplementedInterfaceAPIDiff(new SimpleImplementedInterfaceRecord(oldType.genSimple(), oldInterface.genSimple()));
              }
            });
          }
        }
      }
    }
  }

  /**
   * Returns the type's interfaces in their original order, minus plain basic-type entries whose
   * basic type also appears as a parameterized entry. For example, if both a basic record for T
   * and a parameterized T<X> are listed, only T<X> remains.
   */
  private List<APIExtendableTypeRecord> getInterfaces(APIBasicTypeRecord type) {
    final List<APIExtendableTypeRecord> rawInterfaces = type.getInterfaces();
    final Set<SimpleBasicTypeRecord> basicTypeOfParamTypes = Sets.newHashSet(
      Iterables.transform(Iterables.filter(rawInterfaces, APIParameterizedTypeRecord.class),
        new Function<APIParameterizedTypeRecord, SimpleBasicTypeRecord>() {
          @Override
          public SimpleBasicTypeRecord apply(APIParameterizedTypeRecord paramType) {
            return paramType.getBasicType().genSimple();
          }
        }));
    return Lists.newArrayList(Iterables.filter(rawInterfaces, new Predicate<APIExtendableTypeRecord>() {
      @Override
      public boolean apply(APIExtendableTypeRecord intType) {
        //skip basic type records that also appear as a parameterized type record
        if (intType instanceof APIBasicTypeRecord) {
          return !basicTypeOfParamTypes.contains(intType.getBasicType().genSimple());
        }
        return true;
      }
    }));
  }

  /**
   * True only for a non-static, parameterless method where both the owning type and the given type
   * use JavaTypeLoader, and whose get/is name maps to a property that propertyGeneratesMethod
   * accepts with the method's return type. In the additions pass the given type is the old type.
   * That type is only checked for its loader.
   */
  private boolean isProperty(APIMethodRecord method, APIBasicTypeRecord newType) {
    if (!method.getParameters().isEmpty()) {
      return false;
    }
    if (method.isStatic()) {
      return false;
    }
    if (!Objects.equal(method.getOwningType().getTypeLoader(), APIDumpTypeLoader.JavaTypeLoader)) {
      return false;
    }
    if (!Objects.equal(newType.getTypeLoader(), APIDumpTypeLoader.JavaTypeLoader)) {
      return false;
    }
    // The prefix is cut off to find the property. For example, getName looks up Name, and isOpen
    // looks up Open (substring(2)).
    if (method.getName().startsWith("get")) {
      return APIDumpFileComparator.propertyGeneratesMethod(method.getOwningType().getProperty(method.getName().substring(3)), method.getType());
    } else if (method.getName().startsWith("is")) {
      return APIDumpFileComparator.propertyGeneratesMethod(method.getOwningType().getProperty(method.getName().substring(2)), method.getType());
    }
    return false;
  }

  /**
   * Chains the same rename across successive diffs. The previous cache's node for this feature
   * gets the current node as its next node. Non-rename diffs and features with no earlier node are
   * left unlinked.
   */
  private void addEdge(APIDiff diff, APIDiffNode node) {
    if (_lastDiff == null) {
      return;
    }
    if (diff instanceof RenameAPIDiff) {
      APIDiffNode parent = _lastDiff.getDiffForRecordBackward(diff.getFeature());
      if (parent == null) {
        return;
      }
      parent.setNext(node);
    }
  }

  /**
   * Builds a node from a supplied diff keyed by key if one exists. Otherwise it builds a node from
   * the supplier. The supplier runs only in the no-match case, so its side effects and checks
   * happen only then.
   */
  private <T extends ISimpleRecord> void appendDiff(List<APIDiffNode> apiDiffsOverlay, Map<T, APIDiff> featureToDiff, T key, Supplier<APIDiff> newDiffSupplier) {
    APIDiff diff = featureToDiff.get(key);
    APIDiffNode node;
    // A newly built diff has no history in the previous cache, so no edge is attempted.
    if (diff == null) {
      diff = newDiffSupplier.get();
      node = new APIDiffNode(diff);
    } else {
      node = new APIDiffNode(diff);
      // In ALL mode the additions pass meets the renames that the changes pass appended: the node
      // is kept once, so the edge to the next version's node stays on the one the cache holds.
      if (apiDiffsOverlay.contains(node)) {
        return;
      }
      // Reached once per reused diff not already in the list, so each cached node gets at most one
      // edge from this call.
      addEdge(diff, node);
    }
    apiDiffsOverlay.add(node);
  }
}
