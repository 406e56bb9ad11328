/*
 * Compares consecutive API dumps to find types, methods and properties that exist in the older
 * dump but not in the newer one, then reconciles those removals with the recorded diffs by
 * attaching the newer dump's version to a diff or detaching it.
 * diffAPIDumpFilesAndAdjustExceptionsFiles walks the dump list pair by pair and calls
 * getDifferencesBetweenDumps for each pair. getDifferencesBetweenDumps builds a ComparisonContext,
 * runs processTypeRecords and then processOwnedRecords, and ends with buildRequiredRecords. The
 * context is the shared state: indexes of both dumps, ignore-annotated diffs waiting to be matched
 * by feature line, removals no diff covers, and feature lines that need generated ignore diffs.
 * TypeFilter limits the work to a product's own records.
 */
package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.api.APIBasicTypeRecord;
import com.elnovio.apidiff.features.api.APIMethodRecord;
import com.elnovio.apidiff.features.api.APIOwnedRecord;
import com.elnovio.apidiff.features.api.APIPropertyRecord;
import com.elnovio.apidiff.features.api.APITypeRecord;
import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;
import com.elnovio.apidiff.features.simple.ISimpleRecord;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.features.simple.SimpleOwnedRecord;
import com.elnovio.apidiff.file.APIDiffFile;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.records.APIDiff;
import com.elnovio.apidiff.records.APIDiffBuilder;
import com.elnovio.apidiff.records.ApiDiffAnnotation;
import com.elnovio.apidiff.records.IOwnedAPIDiff;
import com.elnovio.apidiff.records.ITypeAPIDiff;
import com.elnovio.apidiff.records.RenameTypeAPIDiff;
import com.elnovio.apidiff.shaded.com.google.common.annotations.VisibleForTesting;
import com.elnovio.apidiff.shaded.com.google.common.base.Function;
import com.elnovio.apidiff.shaded.com.google.common.base.Joiner;
import com.elnovio.apidiff.shaded.com.google.common.base.Objects;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicates;
import com.elnovio.apidiff.shaded.com.google.common.collect.ArrayListMultimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Collections2;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableList;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimaps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Sets;
import com.elnovio.apidiff.version.ProductVersion;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Finds API removals between consecutive API dump files and reconciles them with the recorded API diffs.
 */
public class APIDumpFileComparator {


  /**
   * @param fromDump - Historical API Dump representing the current state of the application.
   * @param toDump - New version of the API Dump representing the state of the application being upgraded.
   * @param diff - Exception Records to compare for the exception cases where the fromDump and the toDump do not match.
   * @return Differences between the two API Dump file
   */
  public static Collection<APIDiff<?>> getDifferencesBetweenDumps(String appName, APIDumpFile fromDump, APIDumpFile toDump, Iterable<APIDiff> diff, TypeFilter typeFilter) throws IOException, SAXException, ParserConfigurationException {
    // Ignore-annotated diffs are not matched against removals directly. They sit in the context
    // and are settled only when a non-ignore diff with the same feature line is attached or
    // detached. Both filtered iterables are lazy views over diff and are walked more than once.
    Iterable<APIDiff> exceptionRecords = Iterables.filter(diff, Predicates.not(ApiDiffAnnotation.IGNORE.has()));
    Iterable<APIDiff> ignoreRecords = Iterables.filter(diff, ApiDiffAnnotation.IGNORE.has());
    ComparisonContext context = new ComparisonContext(appName, fromDump, toDump, ignoreRecords);
    // Order matters: processTypeRecords stores the old-to-new type map that processOwnedRecords
    // reads back from the context. The returned set is the full removal set, placeholders
    // included.
    Set<SimpleBasicTypeRecord> missingTypeRecords = processTypeRecords(context, exceptionRecords, typeFilter);
    processOwnedRecords(context, missingTypeRecords, exceptionRecords, typeFilter);
    // The final predicate checks existence against the old dump's indexes, so a removal is
    // reported only where the product filter admits it.
    return context.buildRequiredRecords(typeFilter.createRecordPredicate(context, true));
  }

  /**
   * Type removals are computed with filter ALL. Each type diff the old-dump filter admits is then
   * matched against them. Example: old has A and B, new has only A, so removals are {B}. A diff on
   * B gets the new dump attached. A diff on A is detached, since A still exists.
   */
  private static Set<SimpleBasicTypeRecord> processTypeRecords(final ComparisonContext context, Iterable<APIDiff> diff, TypeFilter typeFilter) {
    Set<SimpleBasicTypeRecord> missingTypeRecords = findTypeRemovals(context._oldTypes, context._newTypes, FindTypeRemovalsFilter.ALL);
    // The copy is consumed as diffs match. The caller still gets the full set, which
    // processOwnedRecords needs to recognise members that left with their type.
    Set<SimpleBasicTypeRecord> missingTypeRecordsCopy = Sets.newHashSet(missingTypeRecords);
    Predicate<ISimplePrimaryRecord> oldRecordPredicate = typeFilter.createRecordPredicate(context, true);
    Predicate<ISimplePrimaryRecord> newRecordPredicate = typeFilter.createRecordPredicate(context, false);
    // type diffs matching a removed type are associated with the new dump, the others are detached from it
    for (APIDiff record : diff) {
      if (record instanceof ITypeAPIDiff) {
        SimpleBasicTypeRecord feature = ((ITypeAPIDiff) record).getFeature();
        // Diffs on features the filter excludes keep their current associations.
        if (!oldRecordPredicate.apply(feature)) {
          continue;
        }
        // Set.remove succeeds only once, so a second diff for the same removed type falls through
        // to the detaching branch.
        if (missingTypeRecordsCopy.remove(feature)) {
          context.addDumpToRecord(record);
        } else if (newRecordPredicate.apply(feature)) {
          context.removeDumpFromRecord(record);
        }
      }
    }
    //filter only missing records that are not place holders in old dump
    context.getMissingRecords().addAll(Collections2.filter(missingTypeRecordsCopy, new Predicate<SimpleBasicTypeRecord>() {
      @Override
      public boolean apply(SimpleBasicTypeRecord simpleBasicTypeRecord) {
        // Removed types that were only placeholders in the old dump are not reported as missing.
        return !context._oldTypes.get(simpleBasicTypeRecord).isPlaceholder();
      }
    }));
    // map from all old types to new types
    context.setMapOldToNewTypes(mapOldTypesToNewTypes(context.getFromDump(), context.getToDump(), diff));
    return missingTypeRecords;
  }

  /**
   * Same reconciliation for methods and properties. A diff is attached if it matches a member
   * removal, or if the member was in the old dump and its owning type is among the removed types.
   * Otherwise it is detached. Unlike type diffs, no new-dump predicate is checked before
   * detaching.
   */
  private static void processOwnedRecords(final ComparisonContext context, Set<SimpleBasicTypeRecord> missingTypeRecords, Iterable<APIDiff> diff, TypeFilter typeFilter) {
    Set<SimpleOwnedRecord> missingOwnedRecords = findOwnedRecordRemovals(context.getToDump().getDumpId(), context.getMapOldToNewTypes());
    Predicate<ISimplePrimaryRecord> recordPredicate = typeFilter.createRecordPredicate(context, true);
    for (APIDiff record : diff) {
      if (record instanceof IOwnedAPIDiff) {
        SimpleOwnedRecord feature = ((IOwnedAPIDiff) record).getFeature();
        if (!recordPredicate.apply(feature)) {
          continue;
        }
        if (missingOwnedRecords.remove(feature)) {
          context.addDumpToRecord(record);
        } else if (context._oldOwnedRecords.containsKey(feature) && missingTypeRecords.contains(feature.getOwningType())) {
          //an owned record removed together with its deleted type
          context.addDumpToRecord(record);
        } else {
          context.removeDumpFromRecord(record);
        }
      }
    }
    // Indexes the diffs by feature so the diffs on any record can be found from that record's
    // simple form.
    final Multimap<ISimpleRecord,APIDiff> featureToDiff = Multimaps.index(diff, new Function<APIDiff, ISimpleRecord>() {
      @Override
      public ISimpleRecord apply(APIDiff input) {
        return input.getFeature();
      }
    });

    // Missing owned records whose parent owner records already have diffs are covered by those diffs.
    for (SimpleOwnedRecord simpleCheckingRecord : ImmutableList.copyOf(missingOwnedRecords)) {
      APIOwnedRecord checkingRecord = context._oldOwnedRecords.get(simpleCheckingRecord);
      // If any record returned by getRecordsForParentOwner has a diff, this removal counts as
      // covered. It is dropped from the missing set, and those diffs get the new dump.
      Collection<? extends APIOwnedRecord> parentRecords = checkingRecord.getRecordsForParentOwner();
      Collection<APIDiff> diffs = ImmutableList.copyOf(Iterables.concat(Iterables.transform(parentRecords, new Function<APIOwnedRecord, Iterable<APIDiff>>() {
        @Override
        public Iterable<APIDiff> apply(APIOwnedRecord record) {
          return featureToDiff.get(record.genSimple());
        }
      })));
      if (!diffs.isEmpty()) {
        missingOwnedRecords.remove(simpleCheckingRecord);
        // Associate the parent type diffs with the new dump
        for (APIDiff parentRecord : diffs) {
          context.addDumpToRecord(parentRecord);
        }
      }
    }

    // set detail message for the remaining missing owned records
    Set<ISimpleTypeRecord> missingBasicTypeRecords = Sets.newHashSet();
    for (SimpleOwnedRecord sor : missingOwnedRecords) {
      missingBasicTypeRecords.add(sor.getOwningType());
      final APIOwnedRecord record = context._oldOwnedRecords.get(sor);
      // Builds a comma-separated list of the owning types of related records that are also still
      // missing. The record's own owning type is skipped; that check compares by reference.
      Collection<APIOwnedRecord> owningInterface = record.populateRecordToOwningInterface();
      // list the other owning interfaces whose declaration is also missing
      String owningInterfaceStr = Joiner.on(", ").skipNulls().join(Iterables.transform(owningInterface, new Function<APIOwnedRecord, String>() {
        @Override
        public String apply(APIOwnedRecord input) {
          if (input.getOwningType() == record.getOwningType()) {
            return null;
          }
          // missingOwnedRecords is not modified in this loop, so every record sees the same set
          // whatever the iteration order.
          if (!missingOwnedRecords.contains(input.genSimple())) {
            return null;
          }
          return input.getOwningType().getName();
        }
      }));

      // skipNulls drops excluded entries, so an empty string means no other missing interface and
      // no message is set. Otherwise the message reads like "...interface: I1, I2".
      if (!owningInterfaceStr.isEmpty()) {
        sor.setDetailMessage("Removal description can also be added to interface: " + owningInterfaceStr);
      }
    }
    // Incompatible-return-type records are reported in addition to the removed members themselves,
    // not instead of them.
    context.getMissingRecords().addAll(findMismatchedReturnTypeRecords(context.getMapOldToNewTypes(), missingOwnedRecords));
    context.getMissingRecords().addAll(missingOwnedRecords);
  }

  /**
   * For each old method that is in the missing set, the mapped new type is asked for a method with
   * an incompatible return type; each non-null answer is collected. Old types with no mapping are
   * never visited.
   */
  private static Set<SimpleOwnedRecord> findMismatchedReturnTypeRecords(Map<APIBasicTypeRecord, APIBasicTypeRecord> oldToNewTypes, Set<SimpleOwnedRecord> missingOwnedRecords) {
    Set<SimpleOwnedRecord> removals = new HashSet<>();
    for (APIBasicTypeRecord oldType : oldToNewTypes.keySet()) {
      APIBasicTypeRecord newType = oldToNewTypes.get(oldType);
      for (APIMethodRecord oldMethod : oldType.getMethods()) {
        // Failsafe, if this method is not being removed its implicitly correct for this type
        if (!missingOwnedRecords.contains(oldMethod.genSimple())) {
          continue;
        }
        SimpleMethodRecord methodWithIncompatibleReturnType = newType.getMethodWithInCompatibleReturnType(oldMethod, new DiffEnvironment(oldToNewTypes));
        if (methodWithIncompatibleReturnType != null) {
          removals.add(methodWithIncompatibleReturnType);
        }
      }
    }
    return removals;
  }

  /**
   * Only ONLY_PUBLIC_API skips placeholder old types; ALL still checks them. Within this file only
   * ALL is passed.
   */
  enum FindTypeRemovalsFilter {
    ALL,
    ONLY_PUBLIC_API
  }

  /**
   * Return a set of type records that have been removed
   *
   *
   * @param oldTypes The list of old types
   * @param newTypes The list of new types
   *
   * @return A set containing all removed types
   */
  static Set<SimpleBasicTypeRecord> findTypeRemovals(Map<SimpleBasicTypeRecord, APIBasicTypeRecord> oldTypes, Map<SimpleBasicTypeRecord, APIBasicTypeRecord> newTypes, FindTypeRemovalsFilter filter) {
    Set<SimpleBasicTypeRecord> removals = new HashSet<>();

    for (APIBasicTypeRecord oldType : oldTypes.values()) {
      // Under ONLY_PUBLIC_API, placeholder old types are traced and skipped, never reported.
      if (oldType.isPlaceholder() && filter == FindTypeRemovalsFilter.ONLY_PUBLIC_API) {
        if (oldType.isElnovioPlaceholder()) {
          UpgradeDiffLogger.TEST.trace("Elnovio place holder type " + oldType.getName() + " found in set");
        } else {
          UpgradeDiffLogger.TEST.trace("Non Elnovio place holder type " + oldType.getName() + " found in set");
        }

        continue;
      }

      // Find all types in oldTypes not being used in newTypes as they must have been removed
      APIBasicTypeRecord newType = newTypes.get(oldType.genSimple());
      // A type that became a placeholder in the new dump counts as removed, the same as a type
      // that is absent.
      if (newType == null || newType.isPlaceholder()) {
        removals.add(oldType.genSimple());
      }
    }

    return removals;
  }

  /**
   * Return a set of owned records that have been removed
   *
   *
   *
   *
   * @param newVersion the version of the new dump
   * @param mapOldToNewTypes Map from old types to new types.
   *
   * @return A set containing all the owned records that have been removed
   */
  private static Set<SimpleOwnedRecord> findOwnedRecordRemovals(ProductVersion newVersion, Map<APIBasicTypeRecord, APIBasicTypeRecord> mapOldToNewTypes) {
    // Members are compared per mapped pair, so a renamed type's members are checked against the
    // renamed type. Unmapped old types add nothing here.
    Set<SimpleOwnedRecord> removals = new HashSet<>();

    // A single environment carrying the type map is shared by every finder.
    DiffEnvironment diffEnvironment = new DiffEnvironment(mapOldToNewTypes);

    // For all existing types in oldTypes work out all the removed methods and properties
    for (Map.Entry<APIBasicTypeRecord,APIBasicTypeRecord> oldToNewType : mapOldToNewTypes.entrySet()) {
      OwnedRecordRemovalsFinder removalsFinder = new OwnedRecordRemovalsFinder(oldToNewType.getKey(), oldToNewType.getValue(), diffEnvironment);
      removals.addAll(removalsFinder.findAll(newVersion));
    }

    return removals;
  }

  /**
   *
   * @param propertyRecord property record to check
   * @param methodType method type to check against
   * @return true if propertyRecord will generate a method with signature methodType (will always return false for static properties)
   */
  static boolean propertyGeneratesMethod(APIPropertyRecord propertyRecord, APITypeRecord methodType) {
    // Types are compared by their string form. A null property gives false.
    return propertyRecord != null && !propertyRecord.isStatic() && propertyRecord.getType().toString().equals(methodType.toString());
  }


  /**
   * Create a map of old types to new types using the diff files as a lookup; the diff files enable type renaming
   * across API versions.
   * @param exceptionRecords Exception records for the fromDump and toDump.
   * @return Map from types in the old dump to types in the new dump
   */
  static Map<APIBasicTypeRecord, APIBasicTypeRecord> mapOldTypesToNewTypes(APIDumpFile fromDump, APIDumpFile toDump, Iterable<APIDiff> exceptionRecords) {
    // Renames go in first so the second pass, which fills only unmapped keys, cannot overwrite
    // them.
    Map<APIBasicTypeRecord, APIBasicTypeRecord> mapOldToNewTypes = Maps.newHashMap();

    // Need to create the RenameTypeRecords map between old/new types. This type mapping will be used for remapping Types to enable
    // comparisons between types in new/old API dumps even when the types are renamed.
    for (APIDiff record : exceptionRecords) {
      // Only renames attached to this dump pair and with no invalid-match reason are used.
      if (record instanceof RenameTypeAPIDiff && record.getAssociatedDump(fromDump, toDump) != null && record.getMatchState().getInvalidReason() == null) {
        RenameTypeAPIDiff renameRecord = (RenameTypeAPIDiff) record;

        APIBasicTypeRecord oldType = fromDump.getTypesBySimpleRepresentation().get(renameRecord.getFeature());
        APIBasicTypeRecord newType = toDump.getTypesBySimpleRepresentation().get(renameRecord.getRenamedFeature());

        // A rename whose new type is absent is dropped. Its old type may still map to a same-named
        // new type in the second pass.
        if (oldType != null && newType != null) {
          mapOldToNewTypes.put(oldType, newType);
        }
      }
    }

    // Now associate all the non renamed types in old API with the new API
    for (APIBasicTypeRecord oldRecord : fromDump.getTypesBySimpleRepresentation().values()) {
      APIBasicTypeRecord newRecord = toDump.getTypesBySimpleRepresentation().get(oldRecord.genSimple());

      // An old type that was neither renamed nor found by simple form in the new dump gets no
      // entry, which marks it as gone for the owned-record passes.
      if (!mapOldToNewTypes.containsKey(oldRecord) && newRecord != null) {
        mapOldToNewTypes.put(oldRecord, newRecord);
      }
    }

    return mapOldToNewTypes;
  }

  /**
   * The list runs newest first. Each step compares the next older dump against the current one and
   * then moves down. Example: [v3, v2, v1] yields v2→v3, then v1→v2. A one-element list returns an
   * empty result; an empty list makes next() throw NoSuchElementException.
   */
  public static Collection<APIDiff<?>> diffAPIDumpFilesAndAdjustExceptionsFiles(APIDiffFile[] apiDiffFiles, List<APIDumpFile> dumpFiles, String app, TypeFilter typeFilter) throws IOException {
    Collection<APIDiff<?>> missingRecords = Lists.newArrayList();

    Iterator<APIDumpFile> fileIterator = dumpFiles.iterator();
    APIDumpFile upgradeToDump = fileIterator.next();

    while (fileIterator.hasNext()) {
      final APIDumpFile upgradeFromDump = fileIterator.next();
      final APIDumpFile upgradeToDumpFinal = upgradeToDump;

      // Rebuilt as a lazy view on each pass, so associations changed while processing one pair are
      // seen by the filters for the next pair.
      Iterable<APIDiff> diffs = Iterables.concat(apiDiffFiles);

      // Diffs already attached to this dump pair.
      Iterable<APIDiff> recordsAssociatedWithUpgradeToDump = Iterables.filter(diffs, new Predicate<APIDiff>() {
        @Override
        public boolean apply(APIDiff record) {
          return (record.getAssociatedDump(upgradeFromDump, upgradeToDumpFinal) != null);
        }
      });

      // Diffs attached neither to this app nor to the platform, which are free to be matched and
      // attached now.
      Iterable<APIDiff> recordsNotAssociatedWithThisApp = Iterables.filter(diffs, new Predicate<APIDiff>() {
        @Override
        public boolean apply(APIDiff record) {
          return record.getAssociatedDump(app) == null && record.getAssociatedDump(ProductVersion.PL) == null;
        }
      });

      Iterable<APIDiff> allExceptionRecords = Iterables.concat(recordsAssociatedWithUpgradeToDump, recordsNotAssociatedWithThisApp);

      try {
        Collection<APIDiff<?>> records = getDifferencesBetweenDumps(app, upgradeFromDump, upgradeToDump, allExceptionRecords, typeFilter);
        missingRecords.addAll(records);
        // Moves the window down only after a pair succeeds. SAX and parser-configuration errors
        // become unchecked, while IOException propagates as declared.
        upgradeToDump = upgradeFromDump;
      } catch (SAXException e) {
        throw new RuntimeException(e);
      } catch (ParserConfigurationException e) {
        throw new RuntimeException(e);
      }
    }

    return missingRecords;
  }

  /**
   * With a null record set, as in ALL, every record is processed.
   */
  public static class TypeFilter {

    public static final TypeFilter ALL = new TypeFilter(null);

    private final Set<ISimplePrimaryRecord> _allProductRecords;

    public TypeFilter(Set<ISimplePrimaryRecord> allProductRecords) {
      _allProductRecords = allProductRecords;
    }

    /**
     * useOldTypes selects which dump's indexes decide whether a record exists.
     */
    public Predicate<ISimplePrimaryRecord> createRecordPredicate(final ComparisonContext context, final boolean useOldTypes) {
      return new Predicate<ISimplePrimaryRecord>() {
        @Override
        public boolean apply(ISimplePrimaryRecord record) {
          if (record instanceof SimpleBasicTypeRecord) {
            return applyToTypeRecord((SimpleBasicTypeRecord) record);
          }
          // Every record that is not a type is cast to SimpleOwnedRecord, so any other kind would
          // throw ClassCastException.
          return applyToOwnedRecord((SimpleOwnedRecord) record);
        }

        private boolean applyToTypeRecord(SimpleBasicTypeRecord record) {
          Map<SimpleBasicTypeRecord, APIBasicTypeRecord> records = useOldTypes ? context._oldTypes : context._newTypes;
          return mustTypeBeProcessed(records, record);
        }

        private boolean applyToOwnedRecord(SimpleOwnedRecord record) {
          Map<SimpleOwnedRecord, APIOwnedRecord> records = useOldTypes ? context._oldOwnedRecords : context._newOwnedRecords;
          return mustTypeBeProcessed(records, record);
        }

        private <T extends ISimplePrimaryRecord> boolean mustTypeBeProcessed(Map<T, ?> existingRecords, T checkedRecord) {
          // Example with product set {A}: A present in the index gives true, and B present but not
          // in the set gives false. C, absent from the index, gives true, so records the dump
          // doesn't contain are always processed.
          return _allProductRecords == null || !existingRecords.containsKey(checkedRecord) || _allProductRecords.contains(checkedRecord);
        }
      };
    }
  }

  public static class ComparisonContext {

    private final String _productId;
    private final APIDumpFile _fromDump;
    private final APIDumpFile _toDump;
    /**
     * Keyed by full feature line. A key is removed once settled, and the leftovers are detached in
     * buildRequiredRecords.
     */
    private final Multimap<String, APIDiff> _ignoreRecords;
    /**
     * Feature lines for which buildRequiredRecords generates new ignore diffs.
     */
    private final Set<String> _missingIgnoreRecords = Sets.newHashSet();
    private final Map<SimpleBasicTypeRecord, APIBasicTypeRecord> _oldTypes;
    private final Map<SimpleBasicTypeRecord, APIBasicTypeRecord> _newTypes;
    private final Map<SimpleOwnedRecord, APIOwnedRecord> _oldOwnedRecords;
    private final Map<SimpleOwnedRecord, APIOwnedRecord> _newOwnedRecords;
    private Map<APIBasicTypeRecord, APIBasicTypeRecord> _mapOldToNewTypes;
    private final Set<ISimplePrimaryRecord> _missingRecords = Sets.newHashSet();

    public ComparisonContext(String productId, APIDumpFile fromDump, APIDumpFile toDump, Iterable<APIDiff> ignoreRecords) {
      _productId = productId;
      _fromDump = fromDump;
      _toDump = toDump;
      _oldTypes = fromDump.getTypesBySimpleRepresentation();
      _newTypes = toDump.getTypesBySimpleRepresentation();
      _oldOwnedRecords = createMapOfSimpleToAPIChangeOwnedRecords(_oldTypes.values());
      _newOwnedRecords = createMapOfSimpleToAPIChangeOwnedRecords(_newTypes.values());
      // Throws if any supplied record lacks the ignore annotation. The result is copied into an
      // ArrayListMultimap because Multimaps.index returns an immutable multimap and keys are
      // removed later.
      _ignoreRecords = ArrayListMultimap.create(Multimaps.index(ignoreRecords, new Function<APIDiff, String>() {
        @Override
        public String apply(APIDiff input) {
          if (!ApiDiffAnnotation.IGNORE.has().apply(input)) {
            throw new IllegalArgumentException(input + " does not have @ignore annotation");
          }
          return input.getFullFeatureLine();
        }
      }));
    }

    /**
     * Derives the type indexes from the map's keys and values. uniqueIndex throws if two types
     * share a simple form. Product id and dumps are left null.
     */
    @VisibleForTesting
    public ComparisonContext(Map<APIBasicTypeRecord, APIBasicTypeRecord> mapOldToNewTypes, Map<SimpleOwnedRecord, APIOwnedRecord> oldOwnedRecords, Map<SimpleOwnedRecord, APIOwnedRecord> newOwnedRecords) {
      Function<APIBasicTypeRecord, SimpleBasicTypeRecord> toSimpleType = new Function<APIBasicTypeRecord, SimpleBasicTypeRecord>() {
        @Override
        public SimpleBasicTypeRecord apply(APIBasicTypeRecord input) {
          return input.genSimple();
        }
      };
      _productId = null;
      _fromDump = null;
      _toDump = null;
      _mapOldToNewTypes = mapOldToNewTypes;
      _oldTypes = Maps.uniqueIndex(mapOldToNewTypes.keySet(), toSimpleType);
      _newTypes = Maps.uniqueIndex(mapOldToNewTypes.values(), toSimpleType);
      _oldOwnedRecords = oldOwnedRecords;
      _newOwnedRecords = newOwnedRecords;
      _ignoreRecords = ArrayListMultimap.create();
    }

    public APIDumpFile getFromDump() {
      return _fromDump;
    }

    public APIDumpFile getToDump() {
      return _toDump;
    }

    public Map<SimpleBasicTypeRecord, APIBasicTypeRecord> getOldTypes() {
      return _oldTypes;
    }

    public Map<SimpleBasicTypeRecord, APIBasicTypeRecord> getNewTypes() {
      return _newTypes;
    }

    public Map<SimpleOwnedRecord, APIOwnedRecord> getOldOwnedRecords() {
      return _oldOwnedRecords;
    }

    public Map<SimpleOwnedRecord, APIOwnedRecord> getNewOwnedRecords() {
      return _newOwnedRecords;
    }

    public Map<APIBasicTypeRecord, APIBasicTypeRecord> getMapOldToNewTypes() {
      return _mapOldToNewTypes;
    }

    public void setMapOldToNewTypes(Map<APIBasicTypeRecord, APIBasicTypeRecord> mapOldToNewTypes) {
      _mapOldToNewTypes = mapOldToNewTypes;
    }

    /**
     * Creates a Map from the simple representation of each method and property of the given types to its
     * owned record.
     */
    private Map<SimpleOwnedRecord, APIOwnedRecord> createMapOfSimpleToAPIChangeOwnedRecords(Collection<APIBasicTypeRecord> basicTypeRecords) {
      // Members with equal simple forms overwrite one another, so the last one seen wins.
      Map<SimpleOwnedRecord, APIOwnedRecord> methodRecordMap = Maps.newHashMap();

      for (APIBasicTypeRecord type : basicTypeRecords) {
        for (APIMethodRecord method : type.getMethods()) {
          methodRecordMap.put(method.genSimple(), method);
        }

        for (APIPropertyRecord propertyRecord : type.getProperties()) {
          methodRecordMap.put(propertyRecord.genSimple(), propertyRecord);
        }
      }

      return methodRecordMap;
    }

    /**
     * A branch build of the same app is replaced by the new dump. A different existing version is
     * kept only when it is platform and the new dump is not; any other mismatch throws. For
     * non-ignore records, ignore diffs with the same feature line are then detached and dropped
     * from the pending map.
     */
    public void addDumpToRecord(APIDiff record) {
      ProductVersion version = getToDumpId();
      ProductVersion associatedDump = record.getAssociatedDump(_fromDump, _toDump);
      if (associatedDump != null && associatedDump.getApp().equals(version.getApp()) && associatedDump.getVersion().isBranch()) {
        // replace branch builds
        record.removeAssociatedDumps(Predicates.equalTo(associatedDump));
        associatedDump = null;
      }
      if (associatedDump == null) {
        record.addAssociatedDump(version);
      } else if (!version.equals(associatedDump)) {
        if (version.isPlatform() || !associatedDump.isPlatform()) {
          throw new IllegalArgumentException("Cannot replace " + associatedDump + " on " + version + " for " + record);
        }
      }
      // Validate the record
      if (!ApiDiffAnnotation.IGNORE.has().apply(record)) {
        // Validation runs only when the record's association for this product is exactly the new
        // dump.
        if (Objects.equal(record.getAssociatedDump(_productId), version)) {
          record.validate(this);
        }
        String featureLine = record.getFullFeatureLine();
        for (APIDiff ignoreRecord : _ignoreRecords.get(featureLine)) {
          removeDumpFromRecord(ignoreRecord);
        }
        _ignoreRecords.removeAll(featureLine);
      }
    }

    /**
     * Does nothing when the record is not attached to this pair. For a non-ignore record, the
     * first pending ignore diff with the same feature line from a different source file takes over
     * the association; the others are detached. Otherwise the record's own association is removed,
     * or an ignore line is queued, or the call throws.
     */
    public void removeDumpFromRecord(APIDiff record) {
      ProductVersion associatedDump = record.getAssociatedDump(_fromDump, _toDump);
      if (associatedDump == null) {
        return;
      }
      if (!ApiDiffAnnotation.IGNORE.has().apply(record)) {
        String featureLine = record.getFullFeatureLine();
        Collection<APIDiff> ignoreRecords = _ignoreRecords.get(featureLine);
        boolean ignoreRecordFound = false;
        for (APIDiff<?> ignoreRecord : ignoreRecords) {
          if (!ignoreRecordFound && !Objects.equal(ignoreRecord.getSourceFile(), record.getSourceFile())) {
            ignoreRecordFound = true;
            // Calls on ignore records skip all ignore-map handling, so this recursion never
            // changes the collection being iterated.
            addDumpToRecord(ignoreRecord);
          } else {
            removeDumpFromRecord(ignoreRecord);
          }
        }
        _ignoreRecords.removeAll(featureLine);
        if (ignoreRecordFound) {
          // the matching ignore record takes over the association
          return;
        }
      }
      ProductVersion version = getToDumpId();
      // Only the new dump itself, or a branch build of the same app, can be detached directly.
      if (associatedDump.equals(version) || (associatedDump.getApp().equals(version.getApp()) && associatedDump.getVersion().isBranch())) {
        // Remove records that are currently associated with the current version
        record.removeAssociatedDumps(Predicates.equalTo(associatedDump));
      } else {
        // The condition reduces to: the association is platform and the current version is not.
        // Example: a platform-attached diff processed for an app dump queues an ignore line. An
        // ignore record in the same situation throws instead.
        if (!(version.isPlatform() || !associatedDump.isPlatform()) && !ApiDiffAnnotation.IGNORE.has().apply(record)) {
          // a platform diff can't be removed here, so an ignore record is generated for it
          _missingIgnoreRecords.add(record.getFullFeatureLine());
          return;
        }
        throw new IllegalArgumentException("Cannot remove " + associatedDump + ", current: " + version + " from " + record);
      }
    }

    public Set<ISimplePrimaryRecord> getMissingRecords() {
      return _missingRecords;
    }

    /**
     * Builds one "remove <feature>" diff per admitted missing record, with its detail message as
     * the dev comment. Unmatched ignore diffs are then detached, and finally one ignore-annotated
     * diff is added for each queued feature line.
     */
    private Collection<APIDiff<?>> buildRequiredRecords(Predicate<ISimplePrimaryRecord> predicate) {
      ImmutableList.Builder<APIDiff<?>> records = ImmutableList.builder();
      records.addAll(Iterables.transform(Iterables.filter(_missingRecords, predicate),
              new Function<ISimplePrimaryRecord, APIDiff<?>>() {
                @Override
                public APIDiff<?> apply(ISimplePrimaryRecord feature) {
                  return new APIDiffBuilder("remove " + feature.toString())
                          .addAssociatedBuild(getToDumpId())
                          .appendDevComment(feature.detailMessage())
                          .create();
                }
              }));
      // detach the ignore records that were never matched
      for (APIDiff<?> ignoreRecord : _ignoreRecords.values()) {
        // Detaching ignore records never touches _ignoreRecords, so iterating its values here is
        // not disturbed.
        removeDumpFromRecord(ignoreRecord);
      }
      for (String missingIgnoreRecord: _missingIgnoreRecords) {
        records.add(new APIDiffBuilder(missingIgnoreRecord)
                .addAssociatedBuild(getToDumpId())
                .appendAnnotation(ApiDiffAnnotation.IGNORE, null)
                .create());
      }
      return records.build();
    }

    private ProductVersion getToDumpId() {
      // For the platform product the version is built from the dump's platform version, and the
      // call throws IllegalStateException when the dump has none. Any other product uses the dump
      // id.
      if (_productId.equals(ProductVersion.PL)) {
        if (_toDump.getPlatformVersion() == null) {
          throw new IllegalStateException();
        }
        return new ProductVersion(ProductVersion.PL, _toDump.getPlatformVersion());
      } else {
        return _toDump.getDumpId();
      }
    }
  }
}
