/*
 * Finds API elements that are deprecated in a newer API dump but were not deprecated in the older
 * one, and appends them to collections supplied by the caller. Instances are built only through
 * the nested builder, which can also start from an existing generator. deprecatedFeatures is the
 * single entry point and does nothing unless the report mode is a deprecation mode. It pairs old
 * types with new ones and then runs four passes: types deprecated in place, properties and methods
 * deprecated on paired types, renamed types, and renamed properties and methods. The passes only
 * add to the shared type list and feature multimap, so both must accept writes.
 */
package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.MethodSignature;
import com.elnovio.apidiff.features.PropertySignature;
import com.elnovio.apidiff.features.api.APIBasicTypeRecord;
import com.elnovio.apidiff.features.api.APIMethodRecord;
import com.elnovio.apidiff.features.api.APIPropertyRecord;
import com.elnovio.apidiff.features.api.APITypeRecord;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.features.simple.SimpleOwnedRecord;
import com.elnovio.apidiff.features.simple.SimplePropertyRecord;
import com.elnovio.apidiff.report.changes.MethodChangeWithSignature;
import com.elnovio.apidiff.report.changes.OwnedFeatureChangeWithSignature;
import com.elnovio.apidiff.report.changes.OwnedFeatureDeprecate;
import com.elnovio.apidiff.report.changes.PropertyChangeWithSignature;
import com.elnovio.apidiff.report.changes.ReportMode;
import com.elnovio.apidiff.report.changes.TypeChange;
import com.elnovio.apidiff.report.changes.TypeDeprecate;
import com.elnovio.apidiff.shaded.com.google.common.base.Function;
import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

public class DeprecationGenerator {
  private APIDumpFile _fromDump;
  private APIDumpFile _toDump;
  /**
   * Maps each old type's simple form to the simple form it was renamed to in the new dump.
   */
  private Map<SimpleBasicTypeRecord, SimpleBasicTypeRecord> _typeRenames;
  /**
   * Maps each old property or method's simple form to its renamed counterpart; the two sides are
   * expected to be the same kind of record.
   */
  private Map<SimpleOwnedRecord, SimpleOwnedRecord> _ownedRecordRenames;
  /**
   * Output list for type deprecations; it is appended to and never cleared, so entries from
   * earlier runs remain.
   */
  private List<TypeChange> _deprecatedTypes;
  /**
   * Output multimap of feature deprecations, keyed by the owning type's simple form in the new
   * dump.
   */
  private Multimap<SimpleBasicTypeRecord, OwnedFeatureChangeWithSignature> _deprecatedFeatures;
  private ReportMode _mode;

  public static DeprecationGeneratorBuilder builder() {
    return new DeprecationGeneratorBuilder();
  }

  /**
   * Stores the given references directly, so callers keep seeing the collections this generator
   * fills.
   */
  private DeprecationGenerator(APIDumpFile fromDump, APIDumpFile toDump, Map<SimpleBasicTypeRecord, SimpleBasicTypeRecord> typeRenames,
                               Map<SimpleOwnedRecord, SimpleOwnedRecord> ownedRecordRenames, List<TypeChange> deprecatedTypes,
                               Multimap<SimpleBasicTypeRecord, OwnedFeatureChangeWithSignature> deprecatedFeatures,
                               ReportMode mode) {
    _fromDump = fromDump;
    _toDump = toDump;
    _typeRenames = typeRenames;
    _ownedRecordRenames = ownedRecordRenames;
    _deprecatedTypes = deprecatedTypes;
    _deprecatedFeatures = deprecatedFeatures;
    _mode = mode;
  }

  /**
   * Passes that find nothing add nothing. Type deprecations found in place are appended before
   * those found through renames.
   */
  public void deprecatedFeatures() {
    if (!ReportMode.isDeprecationMode(_mode)) {
      return;
    }

    final Map<SimpleBasicTypeRecord, APIBasicTypeRecord> oldTypes = _fromDump.getTypesBySimpleRepresentation();
    final Map<SimpleBasicTypeRecord, APIBasicTypeRecord> newTypes = _toDump.getTypesBySimpleRepresentation();

    // The old-to-new type pairing drives the in-place passes and also backs the DiffEnvironment
    // used to match methods.
    final Map<APIBasicTypeRecord, APIBasicTypeRecord> mapOldToNewTypes =
        APIDumpFileComparator.mapOldTypesToNewTypes(_fromDump, _toDump, Lists.newArrayList());

    populateDeprecatedTypes(newTypes, mapOldToNewTypes);
    populateDeprecatedFeatures(mapOldToNewTypes);
    populateDeprecatedTypeRenames(oldTypes, newTypes);
    populateDeprecatedFeatureRenames(oldTypes, newTypes);
  }

  /**
   * A renamed property or method is recorded only when it was not deprecated under its old name
   * and is deprecated under its new one. Both owning types must resolve in their maps, both
   * properties must exist, and a property key must map to a property record, or the cast fails.
   */
  void populateDeprecatedFeatureRenames(final Map<SimpleBasicTypeRecord, APIBasicTypeRecord> oldTypes, final Map<SimpleBasicTypeRecord, APIBasicTypeRecord> newTypes) {
    // Each rename pair is looked up with the old record's owner in the old dump and the new
    // record's owner in the new dump.
    for (final Map.Entry<SimpleOwnedRecord, SimpleOwnedRecord> kv : _ownedRecordRenames.entrySet()) {
      final SimpleOwnedRecord oldRecord = kv.getKey();
      final SimpleOwnedRecord newRecord = kv.getValue();
      APIBasicTypeRecord oldType = oldTypes.get(oldRecord.getOwningType());
      APIBasicTypeRecord newType = newTypes.get(newRecord.getOwningType());

      // The old record's kind picks the branch; a record that is neither a property nor a method
      // is skipped.
      if (oldRecord instanceof SimplePropertyRecord) {
        SimplePropertyRecord newPropRecord = (SimplePropertyRecord) newRecord;
        APIPropertyRecord oldProperty = oldType.getProperty(((SimplePropertyRecord) oldRecord).getName());
        APIPropertyRecord newProperty = newType.getProperty(newPropRecord.getName());
        if (!oldProperty.isDeprecated() && newProperty.isDeprecated()) {
          _deprecatedFeatures.put(newType.genSimple(),
              new PropertyChangeWithSignature(new PropertySignature(newProperty.getName()),
                  new OwnedFeatureDeprecate.PropertyDeprecate()));
        }
      }
      else if (oldRecord instanceof SimpleMethodRecord) {
        // Keeps old methods whose simple form equals the renamed-from record and that were not yet
        // deprecated. Iterables.filter returns a lazy view, so the predicate runs only when the
        // view is iterated.
        Iterable<APIMethodRecord> oldMethodRecords = Iterables.filter(oldType.getMethods(), new Predicate<APIMethodRecord>() {
          public boolean apply(final APIMethodRecord input) {
            return !input.isDeprecated() && input.genSimple().equals(oldRecord);
          }
        });
        // Keeps new methods whose simple form equals the renamed-to record and that are
        // deprecated.
        Iterable<APIMethodRecord> newMethodRecords = Iterables.filter(newType.getMethods(), new Predicate<APIMethodRecord>() {
          public boolean apply(final APIMethodRecord input) {
            return input.isDeprecated() && input.genSimple().equals(newRecord);
          }
        });

        Function<APITypeRecord, ISimpleTypeRecord> toTypeRecord = new Function<APITypeRecord, ISimpleTypeRecord>() {
          @Override
          public ISimpleTypeRecord apply(APITypeRecord input) {
            return input.genSimple();
          }
        };

        // At least one undeprecated old match must exist. Then every deprecated new match is
        // recorded, so an old method that was already deprecated produces nothing.
        if (oldMethodRecords.iterator().hasNext()) {
          for (APIMethodRecord newMethod : newMethodRecords) {
            // Lists.transform gives a lazy view over the method's parameters, so the signature
            // converts each parameter when it is read.
            List<ISimpleTypeRecord> newParameters = Lists.transform(newMethod.getParameters(), toTypeRecord);
            _deprecatedFeatures.put(newType.genSimple(),
                new MethodChangeWithSignature(new MethodSignature(newMethod.getName(), newParameters), new OwnedFeatureDeprecate.MethodDeprecate()));
          }
        }
      }
    }
  }

  /**
   * Both the old name and its renamed target must resolve in their dumps before the deprecation
   * flags are compared. A type is reported only when it moves from undeprecated to deprecated
   * across the rename.
   */
  void populateDeprecatedTypeRenames(final Map<SimpleBasicTypeRecord, APIBasicTypeRecord> oldTypes, final Map<SimpleBasicTypeRecord, APIBasicTypeRecord> newTypes) {
    for (SimpleBasicTypeRecord type : _typeRenames.keySet()) {
      APIBasicTypeRecord oldType = oldTypes.get(type);
      APIBasicTypeRecord newType = newTypes.get(_typeRenames.get(type));
      if (!oldType.isDeprecated() && newType.isDeprecated()) {
        _deprecatedTypes.add(new TypeDeprecate(newType.genSimple()));
      }
    }
  }

  void populateDeprecatedFeatures(final Map<APIBasicTypeRecord, APIBasicTypeRecord> mapOldToNewTypes) {
    // Placeholder old types are dropped, so their members are never checked. The map is a filtered
    // view of the full pairing.
    Map<APIBasicTypeRecord, APIBasicTypeRecord> relevantTypes = Maps.filterKeys(mapOldToNewTypes, new Predicate<APIBasicTypeRecord>() {
      public boolean apply(final APIBasicTypeRecord oldType) {
        return !oldType.isPlaceholder();
      }
    });

    for (APIBasicTypeRecord oldType : relevantTypes.keySet()) {
      for (APIPropertyRecord oldProp : oldType.getProperties()) {
        if (!oldProp.isDeprecated()) {
          APIBasicTypeRecord newType = relevantTypes.get(oldType);
          // Properties are matched by name alone. A null result means the property is gone, which
          // is not treated as a deprecation.
          APIPropertyRecord newProp = newType.getProperty(oldProp.getName());
          if (newProp != null && newProp.isDeprecated()) {
            _deprecatedFeatures.put(newType.genSimple(),
                new PropertyChangeWithSignature(new PropertySignature(newProp.getName()), new OwnedFeatureDeprecate.PropertyDeprecate()));
          }
        }
      }

      for (APIMethodRecord oldMethod : oldType.getMethods()) {
        if (!oldMethod.isDeprecated()) {
          APIBasicTypeRecord newType = relevantTypes.get(oldType);
          // Methods are matched through backwards compatibility rather than by exact signature.
          // The environment is built from the full pairing, placeholders included, so parameter
          // types can be related across versions.
          APIMethodRecord newMethod = newType.findMethodBackwardsCompatibleWithOldMethod(oldMethod, new DiffEnvironment(mapOldToNewTypes));
          if (newMethod != null && newMethod.isDeprecated()) {
            List<ISimpleTypeRecord> parameters = Lists.transform(newMethod.getParameters(), new Function<APITypeRecord, ISimpleTypeRecord>() {
              public ISimpleTypeRecord apply(final APITypeRecord input) {
                return input.genSimple();
              }
            });
            _deprecatedFeatures.put(newType.genSimple(),
                new MethodChangeWithSignature(new MethodSignature(newMethod.getName(), parameters), new OwnedFeatureDeprecate.MethodDeprecate()));
          }
        }
      }
    }
  }

  void populateDeprecatedTypes(final Map<SimpleBasicTypeRecord, APIBasicTypeRecord> newTypes, final Map<APIBasicTypeRecord, APIBasicTypeRecord> mapOldToNewTypes) {
    // An entry passes when the old type is undeprecated and the new dump holds a deprecated type
    // with the same simple form. The paired new type from the map's value is what gets recorded.
    // For example, if old Foo is undeprecated and new Foo is deprecated, one TypeDeprecate is
    // added for Foo's new record.
    List<APIBasicTypeRecord> newlyDeprecatedTypes = Lists.newArrayList(Maps.filterKeys(mapOldToNewTypes, new Predicate<APIBasicTypeRecord>() {
      public boolean apply(final APIBasicTypeRecord oldType) {
        return !oldType.isDeprecated() && newTypes.containsKey(oldType.genSimple()) && newTypes.get(oldType.genSimple()).isDeprecated();
      }
    }).values());

    // addAll iterates the transformed view at once, so each TypeDeprecate is created during this
    // call.
    _deprecatedTypes.addAll(Lists.transform(newlyDeprecatedTypes, new Function<APIBasicTypeRecord, TypeChange>() {
      public TypeChange apply(final APIBasicTypeRecord input) {
        return new TypeDeprecate(input.genSimple());
      }
    }));
  }

  /**
   * Starts a builder from an existing generator's references, so a generator made from it writes
   * into the same output collections.
   */
  public static DeprecationGeneratorBuilder builder(final DeprecationGenerator dg) {
    return new DeprecationGeneratorBuilder(dg);
  }

  /**
   * Collects constructor arguments one at a time; any setter left uncalled leaves its field null
   * in the generator it creates.
   */
  public static class DeprecationGeneratorBuilder {
    private APIDumpFile _fromDump;
    private APIDumpFile _toDump;
    private Map<SimpleBasicTypeRecord, SimpleBasicTypeRecord> _typeRenames;
    private Map<SimpleOwnedRecord, SimpleOwnedRecord> _ownedRecordRenames;
    private List<TypeChange> _deprecatedTypes;
    private Multimap<SimpleBasicTypeRecord, OwnedFeatureChangeWithSignature> _deprecatedFeatures;
    private ReportMode _mode;

    public DeprecationGeneratorBuilder() {
    }

    public DeprecationGeneratorBuilder(final DeprecationGenerator dg) {
      _fromDump = dg._fromDump;
      _toDump = dg._toDump;
      _typeRenames = dg._typeRenames;
      _ownedRecordRenames = dg._ownedRecordRenames;
      _deprecatedTypes = dg._deprecatedTypes;
      _deprecatedFeatures = dg._deprecatedFeatures;
      _mode = dg._mode;
    }

    public DeprecationGeneratorBuilder withFromDump(APIDumpFile fromDump) {
      _fromDump = fromDump;
      return this;
    }

    public DeprecationGeneratorBuilder withToDump(APIDumpFile toDump) {
      _toDump = toDump;
      return this;
    }

    public DeprecationGeneratorBuilder withTypeRenames(final Map<SimpleBasicTypeRecord, SimpleBasicTypeRecord> typeRenames) {
      _typeRenames = typeRenames;
      return this;
    }

    public DeprecationGeneratorBuilder withOwnedRecordRenames(final Map<SimpleOwnedRecord, SimpleOwnedRecord> ownedRecordRenames) {
      this._ownedRecordRenames = ownedRecordRenames;
      return this;
    }

    public DeprecationGeneratorBuilder withDeprecatedTypes(final List<TypeChange> deprecatedTypes) {
      _deprecatedTypes = deprecatedTypes;
      return this;
    }

    public DeprecationGeneratorBuilder withDeprecatedFeatures(final Multimap<SimpleBasicTypeRecord, OwnedFeatureChangeWithSignature> deprecatedFeatures) {
      _deprecatedFeatures = deprecatedFeatures;
      return this;
    }

    public DeprecationGeneratorBuilder withReportMode(final ReportMode mode) {
      _mode = mode;
      return this;
    }

    /**
     * Values are passed through unchecked; deprecatedFeatures needs both dumps, the report mode
     * and both rename maps, because each is read on every run.
     */
    public DeprecationGenerator createDeprecationGenerator() {
      return new DeprecationGenerator(_fromDump, _toDump, _typeRenames, _ownedRecordRenames, _deprecatedTypes,
          _deprecatedFeatures, _mode);
    }
  }
}
