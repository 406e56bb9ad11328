/*
 * Identifies a property by its name alone, which is also its text.
 */
package com.elnovio.apidiff.features;

public class PropertySignature extends NamedFeatureSignature {

  public PropertySignature(String name) {
    super(name);
  }

  @Override
  public String toString() {
    return getName();
  }
}
