/*
 * A type change whose record is the renamed type. Its equality, hash and text are all derived from
 * that record.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;

public class TypeRename extends TypeChange {

  public TypeRename(SimpleBasicTypeRecord renamedFeature) {
    super(renamedFeature);
  }

  public SimpleBasicTypeRecord getRenamedSignature() {
    return getChangedFeature();
  }

  @Override
  public boolean equals(Object other) {
    // A null record passes the constructor but fails here when it is dereferenced.
    return (other != null) &&
        (this.getClass().equals( other.getClass() )) &&
        (this.getRenamedSignature().equals(((TypeRename)other).getRenamedSignature()));
  }

  @Override
  public int hashCode() {
    // Null-safe: a missing record hashes to 0.
    return (getRenamedSignature() != null) ? getRenamedSignature().hashCode() : 0;
  }

  @Override
  public String toString() {
    // Gives text such as " renamed to NewType", with a leading space so it can follow other text
    // directly.
    return " renamed to " + getRenamedSignature();
  }
}
