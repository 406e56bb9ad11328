/*
 * Represents one named type by wrapping a TypeName, and serves both as a type record and as a
 * primary record. Equality and hash come from that name and the concrete class.
 */
package com.elnovio.apidiff.features.simple;

import com.elnovio.apidiff.logging.UpgradeDiffLogger;
import com.elnovio.apidiff.typereps.TypeName;

public class SimpleBasicTypeRecord implements ISimpleTypeRecord, ISimplePrimaryRecord {
  private TypeName _typeName;

  public SimpleBasicTypeRecord(String name) {
    // Generic type names are not expected here; they are logged rather than rejected.
    if (name.contains("<")) {
      UpgradeDiffLogger.TEST.error("SimpleBasicTypeRecord: Invalid type record created <: " + name);
    }
    // These checks run only when the JVM has assertions enabled; otherwise such names pass through
    // unchecked.
    assert !name.contains("[");
    assert !name.contains("(");
    assert !name.contains(":");

    _typeName = TypeName.create(name);
  }

  @Override
  public String toString() {
    return _typeName.toString();
  }

  @Override
  public String detailMessage() {
    // A plain type carries no extra detail, so the message is always empty.
    return "";
  }

  @Override
  public int hashCode() {
    int result = this.getClass().hashCode();
    result = 31 * result + _typeName.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || (
            o != null && this.getClass().equals(o.getClass()) &&
                    _typeName.equals(((SimpleBasicTypeRecord) o)._typeName));
  }

  public String getName() {
    return _typeName.toString();
  }

  /**
   * True only when TypeName classified the name as the DISPLAYKEY kind.
   */
  public boolean isDisplayKey() {
    return _typeName.getKind() == TypeName.Kind.DISPLAYKEY;
  }
}
