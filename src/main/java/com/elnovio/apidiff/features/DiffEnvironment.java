/*
 * Holds the context for comparing two API versions: a multimap between basic types of the two
 * versions, placeholder-to-type bindings for each version, a class-loading factory, and a cache of
 * instance-of results. The convenience constructors fill in empty bindings and loading through
 * Class.forName. withNewBinding shares the type map and factory but starts a fresh, empty cache,
 * so cached answers never carry over from one binding to another.
 */
package com.elnovio.apidiff.features;

import com.elnovio.apidiff.features.api.APIBasicTypeRecord;
import com.elnovio.apidiff.features.api.APITypeRecord;
import com.elnovio.apidiff.shaded.com.google.common.base.Supplier;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableMultimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimap;
import com.elnovio.apidiff.shaded.com.google.common.collect.Multimaps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Table;
import com.elnovio.apidiff.shaded.com.google.common.collect.Tables;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class DiffEnvironment {

  /**
   * Looked up by getOtherTypes; it may hold several values per key.
   */
  private final Multimap<APIBasicTypeRecord, APIBasicTypeRecord> _otherTypesToThisTypes;

  /**
   * Mapping of placeholder name to type (in "this" version)
   */
  private final Map<String, APITypeRecord> _thisBindedPlaceholders;

  /**
   * Mapping of placeholder name to type (in "other" version)
   */
  private final Map<String, APITypeRecord> _otherBindedPlaceholders;

  private final ClassLoadingFactory _classLoadingFactory;

  /**
   * Keyed by identity at both levels, so two equal but distinct type records get separate entries;
   * the supplier creates each inner row map on the first put for that row.
   */
  private final Table<APITypeRecord, APITypeRecord, Boolean> _instanceOfCache = Tables.newCustomTable(
          new IdentityHashMap<APITypeRecord, Map<APITypeRecord, Boolean>>(),
          new Supplier<Map<APITypeRecord, Boolean>>() {
            @Override
            public Map<APITypeRecord, Boolean> get() {
              return new IdentityHashMap<APITypeRecord, Boolean>();
            }
          }
  );

  public DiffEnvironment(Multimap<APIBasicTypeRecord, APIBasicTypeRecord> otherTypesToThisTypes, Map<String, APITypeRecord> thisBindedPlaceholders, Map<String, APITypeRecord> otherBindedPlaceholders, ClassLoadingFactory classLoadingFactory) {
    _otherTypesToThisTypes = otherTypesToThisTypes;
    _thisBindedPlaceholders = thisBindedPlaceholders;
    _otherBindedPlaceholders = otherBindedPlaceholders;
    _classLoadingFactory = classLoadingFactory;
  }

  public DiffEnvironment(Multimap<APIBasicTypeRecord, APIBasicTypeRecord> otherTypesToThisTypes) {
    this(otherTypesToThisTypes, Collections.emptyMap(), Collections.emptyMap(), new DefaultClassLoadingFactory(new DefaultDiffClassLoader()));
  }

  public DiffEnvironment(Map<APIBasicTypeRecord, APIBasicTypeRecord> otherTypesToThisTypes) {
    // Multimaps.forMap wraps the map as a multimap view with at most one value per key.
    this(Multimaps.forMap(otherTypesToThisTypes));
  }

  public DiffEnvironment withNewBinding(Map<String, APITypeRecord> thisBindedPlaceholders, Map<String, APITypeRecord> otherBindedPlaceholders) {
    return new DiffEnvironment(_otherTypesToThisTypes, thisBindedPlaceholders, otherBindedPlaceholders, _classLoadingFactory);
  }

  public DiffEnvironment() {
    // No type mappings, no bindings, and default class loading.
    this(ImmutableMultimap.<APIBasicTypeRecord, APIBasicTypeRecord>of());
  }

  public ClassLoadingFactory getClassLoadingFactory() {
    return _classLoadingFactory;
  }

  /**
   * Returns an empty collection, not null, when the key has no entries.
   */
  public Collection<APIBasicTypeRecord> getOtherTypes(APIBasicTypeRecord thisType) {
    return _otherTypesToThisTypes.get(thisType);
  }

  public Map<String, APITypeRecord> getThisBindedPlaceholders() {
    return _thisBindedPlaceholders;
  }

  public Map<String, APITypeRecord> getOtherBindedPlaceholders() {
    return _otherBindedPlaceholders;
  }

  /**
   * Calls the supplier only on a cache miss for this exact pair of instances; a stored false is
   * non-null, so negative answers are cached too.
   */
  public boolean getInstanceOfValue(APITypeRecord thisType, APITypeRecord otherType, Supplier<Boolean> newValueSupplier) {
    Boolean cachedValue = _instanceOfCache.get(thisType, otherType);
    if(cachedValue == null) {
      cachedValue = newValueSupplier.get();
      _instanceOfCache.put(thisType, otherType, cachedValue);
    }
    return cachedValue;
  }
}
