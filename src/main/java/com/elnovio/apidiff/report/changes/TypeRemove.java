package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.shaded.com.google.common.base.Objects;

/**
 * A type removed from the API, with the public description of its removal. It names no changed
 * feature; two removals are equal when they have the same class and description.
 */
public class TypeRemove extends TypeChange {
  private final String _description;

  public TypeRemove(String description) {
    super(null);
    _description = description;
  }

  public String getDescription() {
    return _description;
  }

  @Override
  public boolean equals(Object other) {
    return (other != null) &&
        (this.getClass().equals( other.getClass() )) &&
        Objects.equal(_description, ((TypeRemove)other)._description);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(_description);
  }

  @Override
  public String toString() {
    // The leading space lets this text follow a type name directly.
    return " removed";
  }
}
