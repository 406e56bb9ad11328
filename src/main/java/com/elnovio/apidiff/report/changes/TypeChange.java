/*
 * The base for changes to a whole type, holding the affected type record. Concrete subclasses must
 * define equals and toString, but hashCode stays optional.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;

public abstract class TypeChange {

  /**
   * Protected and not final, so subclasses may replace the record after construction.
   */
  protected SimpleBasicTypeRecord _changedFeature;

  public TypeChange(final SimpleBasicTypeRecord changedFeature) {
    this._changedFeature = changedFeature;
  }
  
  /**
   * Declared abstract in a class, so every concrete subclass must override it.
   */
  public abstract boolean equals(Object other);
  
  public abstract String toString();

  public SimpleBasicTypeRecord getChangedFeature() {
    return _changedFeature;
  }
}
