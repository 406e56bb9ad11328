/*
 * Given a paired old and new type and a diff environment, collects the simple forms of old
 * properties and methods that have no counterpart in the new type. Property and method results are
 * gathered separately and returned as one immutable set. A property counts as kept when the new
 * type has a backwards-compatible property. A method counts as kept when it is a Java getter whose
 * derived old property generates it, or when a backwards-compatible method exists. It also counts
 * as kept when the new product version is 10.0.0 or later and a backwards-compatible property
 * stands in for it.
 */
package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.features.DiffEnvironment;
import com.elnovio.apidiff.features.api.APIBasicTypeRecord;
import com.elnovio.apidiff.features.api.APIMethodRecord;
import com.elnovio.apidiff.features.api.APIPropertyRecord;
import com.elnovio.apidiff.features.simple.SimpleOwnedRecord;
import com.elnovio.apidiff.shaded.com.google.common.collect.ImmutableSet;
import com.elnovio.apidiff.shaded.com.google.common.collect.Sets;
import com.elnovio.apidiff.version.ProductVersion;
import com.elnovio.apidiff.version.Version;

import java.util.HashSet;
import java.util.Set;

/**
 * Identifies owned records (i.e., properties and methods) which existed in the old version of a type
 * but are no longer present in the new version.
 */
class OwnedRecordRemovalsFinder {

  /**
   * Version threshold from which a property in the new type may replace an old method.
   */
  private static final Version GRANITE_VERSION = new Version("10.0.0");
  private final APIBasicTypeRecord oldType;
  private final APIBasicTypeRecord newType;
  private final DiffEnvironment diffEnvironment;

  OwnedRecordRemovalsFinder(APIBasicTypeRecord oldType, APIBasicTypeRecord newType, DiffEnvironment diffEnvironment) {
    this.oldType = oldType;
    this.newType = newType;
    this.diffEnvironment = diffEnvironment;
  }

  Set<SimpleOwnedRecord> findAll(final ProductVersion newVersion) {
    // The union of the two sets is copied so the result does not depend on the working sets. A
    // record found by both searches appears once.
    return ImmutableSet.copyOf(Sets.union(findPropertyRemovals(), findMethodRemovals(newVersion)));
  }

  private Set<SimpleOwnedRecord> findPropertyRemovals() {
    final Set<SimpleOwnedRecord> removals = new HashSet<>();
    for (APIPropertyRecord oldProp : oldType.getProperties()) {
      if (newType.findPropertyBackwardsCompatibleWithOldProperty(oldProp, diffEnvironment) == null) {
        removals.add(oldProp.genSimple());
      }
    }
    return removals;
  }

  private Set<SimpleOwnedRecord> findMethodRemovals(final ProductVersion newVersion) {
    final Set<SimpleOwnedRecord> removals = new HashSet<>();
    for (APIMethodRecord oldMethod : oldType.getMethods()) {
      if (!methodExistsInNewTypeVersion(oldMethod, newVersion)) {
        removals.add(oldMethod.genSimple());
      }
    }
    return removals;
  }

  private boolean methodExistsInNewTypeVersion(final APIMethodRecord oldMethod, final ProductVersion newVersion) {
    // Since && binds tighter than ||, the version check gates only the property fallback. The
    // three checks run in order and stop at the first that succeeds.
    return APIDumpFileComparator.propertyGeneratesMethod(propertyForJavaGetter(oldMethod), oldMethod.getType()) ||
           hasBackwardsCompatibleMethod(oldMethod) ||
           isAtLeastGranite(newVersion) && hasBackwardsCompatibleProperty(oldMethod);
  }

  private boolean hasBackwardsCompatibleMethod(APIMethodRecord oldMethod) {
    return newType.findMethodBackwardsCompatibleWithOldMethod(oldMethod, diffEnvironment) != null;
  }

  private boolean isAtLeastGranite(ProductVersion newVersion) {
    // compareTo >= 0 means exactly 10.0.0 already counts.
    return newVersion.getVersion().compareTo(GRANITE_VERSION) >= 0;
  }

  private boolean hasBackwardsCompatibleProperty(APIMethodRecord oldMethod) {
    return newType.findPropertyBackwardsCompatibleWithOldMethod(oldMethod, diffEnvironment) != null;
  }

  /**
   * Applies only when both the new type and the method's owner use the Java loader and the method
   * is a non-static method with no parameters. The "is" prefix is tried before "get", and the
   * remainder is taken unchanged, so getSize yields Size. That name is then looked up on the old
   * type. The method returns null when the conditions fail, no prefix matches, or no such property
   * exists.
   */
  private APIPropertyRecord propertyForJavaGetter(final APIMethodRecord method) {
    APIPropertyRecord property = null;
    if (hasJavaTypeLoader(newType) && isNullaryJavaInstanceMethod(method)) {
      String propertyName = null;
      for (String prefix : new String[]{"is", "get"}) {
        propertyName = propertyNameForGetter(method, prefix);
        if (propertyName != null) {
          break;
        }
      }
      property = propertyName != null ? oldType.getProperty(propertyName) : null;
    }
    return property;
  }

  private static boolean isNullaryJavaInstanceMethod(final APIMethodRecord method) {
    return hasJavaTypeLoader(method.getOwningType()) &&
           method.getParameters().isEmpty() &&
           !method.isStatic();
  }

  private static String propertyNameForGetter(final APIMethodRecord method, final String prefix) {
    return method.getName().startsWith(prefix) ? method.getName().substring(prefix.length()) : null;
  }

  /**
   * A missing type loader counts as not Java.
   */
  private static boolean hasJavaTypeLoader(final APIBasicTypeRecord type) {
    return type.getTypeLoader() != null && type.getTypeLoader().equals(APIDumpTypeLoader.JavaTypeLoader);
  }
}
