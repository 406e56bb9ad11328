/*
 * Holds a basic type and a mutable list of type arguments that callers fill in after construction.
 * toString, equals and hashCode all read that list, so a record's hash changes as arguments are
 * added.
 */
package com.elnovio.apidiff.features.simple;

import java.util.ArrayList;
import java.util.List;

/**
 * A basic type with its type arguments, printed as "Base<A, B>".
 */
public class SimpleParameterizedTypeRecord implements ISimpleTypeRecord {
  private final SimpleBasicTypeRecord _basicType;
  /**
   * Starts empty, and with no arguments toString gives "Base<>".
   */
  private final List<ISimpleTypeRecord> _typeParameters = new ArrayList<ISimpleTypeRecord>();

  public SimpleParameterizedTypeRecord(SimpleBasicTypeRecord basicType) {
    _basicType = basicType;
  }

  public SimpleBasicTypeRecord getBasicType() {
    return _basicType;
  }

  /**
   * Returns the live list; callers add the type arguments through it, as the factory does.
   */
  public List<ISimpleTypeRecord> getTypeParameters() {
    return _typeParameters;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(_basicType.toString()).append("<");
    for (int i = 0; i < _typeParameters.size(); i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(_typeParameters.get(i));
    }
    return sb.append(">").toString();
  }

  public int hashCode() {
    // The class is mixed into the hash, which matches equals requiring the exact same class.
    int result = this.getClass().hashCode();
    result = 31 * result + _basicType.hashCode();
    result = 31 * result + _typeParameters.hashCode();
    return result;
  }

  public boolean equals(Object o) {
    // The arguments must be equal one by one in the same order, so Map<A, B> differs from Map<B,
    // A>.
    return this == o || (
            o != null && this.getClass().equals(o.getClass()) &&
                    _basicType.equals(((SimpleParameterizedTypeRecord) o)._basicType) &&
                    _typeParameters.equals(((SimpleParameterizedTypeRecord) o)._typeParameters));
  }
}
