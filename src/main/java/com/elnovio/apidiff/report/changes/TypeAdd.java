package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;

/**
 * A type added to the API. Two additions are equal only if they have the same class and an equal
 * type record.
 */
public class TypeAdd extends TypeChange {

  public TypeAdd(SimpleBasicTypeRecord addedFeature) {
    super(addedFeature);
  }

  @Override
  public boolean equals(Object other) {
    return (other != null) &&
        (this.getClass().equals( other.getClass() )) &&
        (this.getChangedFeature().equals(((TypeChange)other).getChangedFeature()));
  }

  @Override
  public int hashCode() {
    return (getChangedFeature() != null) ? getChangedFeature().hashCode() : 0;
  }

  @Override
  public String toString() {
    // The leading space lets this text follow a type name directly.
    return " added";
  }
}
