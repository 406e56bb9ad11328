/*
 * Identifies a feature as the implementation of one interface; equality, hash and text all come
 * from that interface record alone.
 */
package com.elnovio.apidiff.features;

import com.elnovio.apidiff.features.simple.ISimpleTypeRecord;
import com.elnovio.apidiff.shaded.com.google.common.base.Objects;

public class ImplementedInterfaceSignature implements Signature {
  private final ISimpleTypeRecord _interface;

  public ImplementedInterfaceSignature(ISimpleTypeRecord anInterface) {
    _interface = anInterface;
  }

  public ISimpleTypeRecord getInterface() {
    return _interface;
  }

  @Override
  public String toString() {
    return "[implements " + _interface + "]";
  }

  @Override
  public int hashCode() {
    // Guava's Objects.hashCode tolerates a null interface.
    return Objects.hashCode(_interface);
  }

  @Override
  public boolean equals(Object obj) {
    // Null and any other Signature type compare unequal.
    if (!(obj instanceof ImplementedInterfaceSignature)) {
      return false;
    }
    ImplementedInterfaceSignature other = (ImplementedInterfaceSignature) obj;
    return _interface.equals(other._interface);
  }
}
