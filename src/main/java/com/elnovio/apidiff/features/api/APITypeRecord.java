package com.elnovio.apidiff.features.api;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.ITypeRecord;
import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.logging.UpgradeDiffLogger;

import java.util.Map;
import java.util.Set;

/**
 * Base of all API-side type records. Equality-style checks funnel into isSameAsTypeInternal with a
 * fixed relationship.
 */
public abstract class APITypeRecord implements ITypeRecord {

  /**
   * This enum is used to indicate what class casting is legal
   */
  protected enum RelationshipType {
    /**
     * The two types must be exactly the same- i.e., it must be possible to perform a method call on one and have the call
     * go to the actual implementation.  Or have all the properties on one.
     */
    SAME,
    /**
     * If the similar types are arrays, they must either have identical types or the base type must be a subtype.
     */
    SAME_OR_NARROWING,
    /**
     * If the similar types are arrays, they must either have identical types or the base type must be a supertype.
     */
    SAME_OR_WIDENING
  }

  /**
   * The three public checks differ only in the relationship they pass. Subclasses override the
   * internal method, not these.
   */
  public final boolean isSameAsType(APITypeRecord otherType, DiffEnvironment env) {
    return isSameAsTypeInternal( otherType, env, RelationshipType.SAME );
  }

  public final boolean isSameOrNarrowingOfType(APITypeRecord otherType, DiffEnvironment env) {
    return isSameAsTypeInternal( otherType, env, RelationshipType.SAME_OR_NARROWING );
  }

  public final boolean isSameOrWideningOfType(APITypeRecord otherType, DiffEnvironment env) {
    return isSameAsTypeInternal( otherType, env, RelationshipType.SAME_OR_WIDENING );
  }

  protected abstract boolean isSameAsTypeInternal(APITypeRecord otherType, DiffEnvironment env, RelationshipType relationshipType);
  public abstract ISimpleTypeRecord genSimple();
  
  /**
   * Final and derived from the simple form, so records with equal simple forms print the same.
   */
  public final String toString() {
    return genSimple().toString();
  }

  public abstract void addBasicTypesToList(Set<APIBasicTypeRecord> types);

  /**
   * Looks up the full type by the simple form. On a miss it traces and returns the same instance,
   * so a placeholder can remain after replacement.
   */
  public static APITypeRecord findMoreAppropriateTypeIfAvailable(APITypeRecord previousValue, Map<ISimpleTypeRecord, APIBasicTypeRecord> typesBySimpleRep) {
    APIBasicTypeRecord realType = typesBySimpleRep.get(previousValue.genSimple());
    if( realType == null ) {
      UpgradeDiffLogger.TEST.trace("Failed to find type {}", previousValue);
      return previousValue;
    } else {
      return realType;
    }
  }
  /**
   * This method is responsible for updating all references which naively only have the "dumb" type, being just name and dimension,
   * to use the true instances, if available
   */
  public abstract void replacePlaceholdersWithFullTypes(Map<ISimpleTypeRecord, APIBasicTypeRecord> typesBySimple);
}
