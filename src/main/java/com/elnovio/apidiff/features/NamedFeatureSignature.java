package com.elnovio.apidiff.features;

/**
 * The signature of a feature that its owner knows by name: a method or a property. Two signatures
 * are equal only when they are of the same class and have the same name; subclasses add their own
 * parts.
 */
public abstract class NamedFeatureSignature implements Signature {
  private final String _name;

  protected NamedFeatureSignature(String name) {
    _name = name;
  }

  public String getName() {
    return _name;
  }

  @Override
  public int hashCode() {
    return _name.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return o != null && getClass().equals(o.getClass()) && _name.equals(((NamedFeatureSignature) o)._name);
  }
}
