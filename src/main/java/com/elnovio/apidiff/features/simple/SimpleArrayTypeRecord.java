/*
 * Wraps an element type record to stand for an array of that type. Its text, hash and equality all
 * come from the element type plus the concrete class.
 */
package com.elnovio.apidiff.features.simple;

public class SimpleArrayTypeRecord implements ISimpleTypeRecord {
  private static final String ARRAY_IDENTIFIER = "[]";
  private ISimpleTypeRecord _type;

  public SimpleArrayTypeRecord(ISimpleTypeRecord type) {
    _type = type;
  }

  public ISimpleTypeRecord getType() {
    return _type;
  }

  @Override
  public String toString() {
    // An element that renders as int prints as int[], and an array of that array prints as
    // int[][].
    return _type.toString() + ARRAY_IDENTIFIER;
  }

  public int hashCode() {
    int result = this.getClass().hashCode();
    result = 31 * result + _type.hashCode();
    return result;
  }

  public boolean equals(Object o) {
    return this == o || (
            o != null && this.getClass().equals(o.getClass()) &&
                    _type.equals(((SimpleArrayTypeRecord) o)._type));
  }
}
