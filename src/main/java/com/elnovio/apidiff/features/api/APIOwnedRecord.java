/*
 * Base for members of a basic type, such as methods, holding owner, name, type and static and
 * deprecated flags. It decides whether one member's type can stand in for another's: backwards
 * checks need the new type to be the same or narrower, forwards checks the same or wider, and both
 * retry once with generic variables bound to their bounds. It also walks up parent owners
 * breadth-first to find a member's topmost declarations. Because equals and hashCode throw, sets
 * use the genSimple forms instead.
 */
package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.simple.ISimpleRecord;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleOwnedRecord;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.shaded.com.google.common.base.Optional;
import com.elnovio.apidiff.shaded.com.google.common.collect.Iterables;
import com.elnovio.apidiff.shaded.com.google.common.collect.Lists;
import com.elnovio.apidiff.shaded.com.google.common.collect.Maps;
import com.elnovio.apidiff.shaded.com.google.common.collect.Sets;
import com.elnovio.apidiff.util.BiPredicate;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public abstract class APIOwnedRecord {

  protected APIBasicTypeRecord _owningType;
  private APITypeRecord _type;
  protected String _name;
  private boolean _static;
  private boolean _deprecated;

  private Set<String> _modules;

  public APIOwnedRecord(APIBasicTypeRecord owningType, String name, APITypeRecord type, boolean isStatic, boolean isDeprecated) {
    _name = name;
    _owningType = owningType;
    _type = type;
    _static = isStatic;
    _deprecated = isDeprecated;
  }

  public boolean isDeprecated() {
    return _deprecated;
  }

  public final String getName() {
    return _name;
  }

  public final APIBasicTypeRecord getOwningType() {
    return _owningType;
  }

  public final APITypeRecord getType() {
    return _type;
  }

  public final boolean isStatic() {
    return _static;
  }

  /**
   * Throws on every call, so these records cannot be compared with equals or kept in hash-based
   * collections.
   */
  @Override
  public final boolean equals(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final int hashCode() {
    throw new UnsupportedOperationException();
  }

  /**
   * The predicate treats its argument as the new member and this record as the old one.
   */
  public BiPredicate<APIOwnedRecord, DiffEnvironment> typeBackwardsCompatiblePredicate() {
    return new BiPredicate<APIOwnedRecord, DiffEnvironment>() {
      @Override
      public boolean test(APIOwnedRecord record, DiffEnvironment env) {
        return record.isTypeBackwardCompatibleWithOldType(APIOwnedRecord.this, env);
      }

    };
  }

  public boolean isTypeBackwardCompatibleWithOldType(APIOwnedRecord otherOwnedRecord, DiffEnvironment env) {
    
    // An unreadable old or new type is logged and counted as compatible, not as a break.
    if (hasUnreadableType(otherOwnedRecord)) {
      return true;
    }
    
    // This (new) type must equal or narrow the old one; the generic-erased retry runs only on
    // failure, and if nothing can be erased the false result stands.
    boolean compatible = _type.isSameOrNarrowingOfType(otherOwnedRecord._type, env);
    if (!compatible) {
      Optional<DiffEnvironment> genericErasedEnv = createGenericErasedEnv(otherOwnedRecord, env);
      if (genericErasedEnv.isPresent()) {
        compatible = _type.isSameOrNarrowingOfType(otherOwnedRecord._type, genericErasedEnv.get());
      }
    }
    return compatible;
  }

  public BiPredicate<APIOwnedRecord, DiffEnvironment> typeForwardsCompatiblePredicate() {
    return new BiPredicate<APIOwnedRecord, DiffEnvironment>() {
      @Override
      public boolean test(APIOwnedRecord record, DiffEnvironment env) {
        // Here the argument is the old member, checked against this record as the new one.
        return record.isTypeForwardCompatibleWithNewType(APIOwnedRecord.this, env);
      }
    };
  }

  public boolean isTypeForwardCompatibleWithNewType(APIOwnedRecord otherOwnedRecord, DiffEnvironment env) {

    if (hasUnreadableType(otherOwnedRecord)) {
      return true;
    }

    // A void new type accepts any old type, so no comparison is needed.
    if (otherOwnedRecord.getType().isSameAsType(APIVoidTypeRecord.TYPE, env)) {
      return true;
    }
    
    boolean compatible = getType().isSameOrWideningOfType(otherOwnedRecord.getType(), env);
    if (!compatible) {
      Optional<DiffEnvironment> genericErasedEnv = createGenericErasedEnv(otherOwnedRecord, env);
      if (genericErasedEnv.isPresent()) {
        compatible = getType().isSameOrWideningOfType(otherOwnedRecord.getType(), genericErasedEnv.get());
      }
    }
    return compatible;
        
  }

  /**
   * Logs and returns true when the type of this record or of the other one could not be read.
   */
  private boolean hasUnreadableType(APIOwnedRecord otherOwnedRecord) {
    // When this type is null the log names this record, otherwise the other one is checked, so if
    // both are null only this record is logged.
    APIOwnedRecord unreadable = _type == null ? this : otherOwnedRecord;
    if (unreadable._type == null) {
      UpgradeDiffLogger.TEST.warn("Could not read type of " + unreadable._owningType.getName() + ":"
              + unreadable._name);
      return true;
    }
    return false;
  }

  protected Optional<DiffEnvironment> createGenericErasedEnv(APIOwnedRecord otherOwnedRecord, DiffEnvironment env) {
    Map<String, APITypeRecord> thisBindedPlaceholders = createGenericErasingPlaceholderMap(this);
    Map<String, APITypeRecord> otherBindedPlaceholders = createGenericErasingPlaceholderMap(otherOwnedRecord);
    // Absent when neither side has an erasable generic variable, so callers skip a second
    // comparison that would repeat the first.
    if (thisBindedPlaceholders.isEmpty() && otherBindedPlaceholders.isEmpty()) {
      return Optional.absent();
    }
    return Optional.of(env.withNewBinding(thisBindedPlaceholders, otherBindedPlaceholders));
  }
  
  // erases generics by mapping them to their upper bounds (or object if no upper bounds)
  private static Map<String, APITypeRecord> createGenericErasingPlaceholderMap(APIOwnedRecord ownedRecord) {
    Iterable<APIGenericVariableRecord> vars;
    // Static members cannot use the owning type's generic variables, so only the record's own
    // variables count for them.
    if (ownedRecord.isStatic()) {
      vars = Collections.emptyList();
    } else {
      vars = ownedRecord.getOwningType().getGenericVariables();
    }
    if (ownedRecord instanceof APIParameterizable) {
      vars = Iterables.concat(vars, ((APIParameterizable) ownedRecord).getGenericVariables());
    }
    Map<String, APITypeRecord> map = Maps.newHashMap();
    // Class-level variables come before method-level ones, so a method variable with a class
    // variable's name overwrites it. Example: T with no bound maps to OBJECT_TYPE, T with the
    // single bound Number maps to that bound, and a variable with two bounds gets no entry.
    for (APIGenericVariableRecord v : vars) {
      APITypeRecord type;
      switch (v.getBoundingTypes().size()) {
      case 0:
        type = APIBasicTypeRecord.OBJECT_TYPE;
        break;
      case 1:
        type = Iterables.getOnlyElement(v.getBoundingTypes());
        break;
      default:
        type = null; // intersection bounds are currently unsupported
      }
      
      if (type != null) {
        map.put(v.getName(), type);
      }
    }
    return map;
  }

  public void replacePlaceholdersWithFullTypes(Map<ISimpleTypeRecord, APIBasicTypeRecord> typesByName) {
    if (_type instanceof APIBasicTypeRecord) {
      _type = APITypeRecord.findMoreAppropriateTypeIfAvailable(_type, typesByName);
    } else {
      _type.replacePlaceholdersWithFullTypes(typesByName);
    }
  }

  @Override
  public String toString() {
    return genSimple().toString();
  }

  public abstract SimpleOwnedRecord genSimple();

  public void addBasicTypesToList(Set<APIBasicTypeRecord> hashSet) {
    _type.addBasicTypesToList(hashSet);
  }

  /**
   * Breadth-first walk through getRecordsForParentOwner: a record with no parent records goes into
   * the result, while any other record adds its parents to the queue. Records are marked visited
   * by their genSimple value, since equals here throws, so a record reached twice is handled once.
   */
  public final Collection<APIOwnedRecord> populateRecordToOwningInterface() {
    Collection<APIOwnedRecord> result = Lists.newArrayList();
    Set<ISimpleRecord> visited = Sets.newHashSet();
    Queue<APIOwnedRecord> queue = Lists.newLinkedList();
    queue.add(this);
    while (!queue.isEmpty()) {
      APIOwnedRecord item = queue.poll();
      ISimpleRecord simple = item.genSimple();
      if (visited.contains(simple))
        continue;
      visited.add(simple);
      Collection<? extends APIOwnedRecord> parentRecords = item.getRecordsForParentOwner();
      if (parentRecords.isEmpty()) {
        result.add(item);
      } else {
        queue.addAll(parentRecords);
      }
    }
    return result;
  }

  /**
   * An empty collection marks the top of the hierarchy for populateRecordToOwningInterface.
   */
  public abstract Collection<? extends APIOwnedRecord> getRecordsForParentOwner();

}
