/*
 * Identifies a method by its name plus its ordered parameter types, so overloads with different
 * parameter lists are distinct signatures.
 */
package com.elnovio.apidiff.features;

import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.shaded.com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MethodSignature extends NamedFeatureSignature {

  private final List<ISimpleTypeRecord> _parameters;

  /**
   * Copying the list keeps later changes to the caller's list from altering this signature's hash
   * or equality.
   */
  public MethodSignature(String name, List<ISimpleTypeRecord> parameters) {
    super(name);
    //make a copy
    _parameters = new ArrayList<>(parameters);
  }

  public MethodSignature(String name, ISimpleTypeRecord...parameters) {
    this(name, Arrays.asList(parameters));
  }

  /**
   * @return the list of parameters
   */
  public List<ISimpleTypeRecord> getParameters() {
    return _parameters;
  }

  @Override
  public int hashCode() {
    int hash = super.hashCode();
    // Combines the name-based hash with the list hash, which depends on parameter order.
    hash = hash*31 + _parameters.hashCode();
    return hash;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && ((MethodSignature) o)._parameters.equals(_parameters);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getName()).append("(");
    // With parameters p and q this yields name(p, q), each part coming from the parameter's
    // toString.
    Joiner.on(", ").appendTo(sb, _parameters);
    sb.append(")");
    return sb.toString();
  }


}
