/*
 * The common type of owned-feature changes. Its abstract equals and hashCode cannot force
 * overrides, because Object's versions already satisfy them.
 */
package com.elnovio.apidiff.report.changes;

public interface OwnedFeatureChange {
  public abstract int hashCode();
  
  public abstract boolean equals(Object other);
}
