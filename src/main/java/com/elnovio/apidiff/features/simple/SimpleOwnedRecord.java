/*
 * Base for records tied to an owning type and a signature. Equality uses those two plus the exact
 * class, and the hash uses the two alone, so the accumulated detail message never affects
 * identity.
 */
package com.elnovio.apidiff.features.simple;

import com.elnovio.apidiff.shaded.com.google.common.base.Joiner;
import com.elnovio.apidiff.shaded.com.google.common.base.Objects;
import com.elnovio.apidiff.shaded.com.google.common.base.Strings;

public abstract class SimpleOwnedRecord<S> implements ISimplePrimaryRecord {
  private final SimpleBasicTypeRecord _owningType;
  private final S _signature;
  private String _detailMessage;

  public SimpleOwnedRecord(SimpleBasicTypeRecord owningType, S signature) {
    _owningType = owningType;
    _signature = signature;
  }

  public void setDetailMessage(String detailMessage) {
    // Appends rather than replaces: nulls are skipped, so calls with a and then b give "a b", and
    // a null argument leaves the message as it was.
    _detailMessage = Joiner.on(" ").skipNulls().join(_detailMessage, detailMessage);    
  }

  public int hashCode() {
    return Objects.hashCode(_owningType, _signature);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SimpleOwnedRecord<?> other = (SimpleOwnedRecord<?>) o;

    return Objects.equal(_owningType, other._owningType) && Objects.equal(_signature, other._signature);
  }

  @Override
  public String toString() {
    return _owningType + ":" + _signature;
  }

  public SimpleBasicTypeRecord getOwningType() {
    return _owningType;
  }

  public S getSignature() {
    return _signature;
  }

  public String detailMessage() {
    // Never returns null; a message that was never set reads as empty.
    return Strings.nullToEmpty(_detailMessage);
  }
}
