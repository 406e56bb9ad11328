/*
 * Records that an owning type implements a given interface, keyed by the owner plus an
 * ImplementedInterfaceSignature.
 */
package com.elnovio.apidiff.features.simple;

import com.elnovio.apidiff.features.ImplementedInterfaceSignature;

public class SimpleImplementedInterfaceRecord extends SimpleOwnedRecord<ImplementedInterfaceSignature> {

  public SimpleImplementedInterfaceRecord(SimpleBasicTypeRecord typeRecord, ISimpleTypeRecord anInterface) {
    super(typeRecord, new ImplementedInterfaceSignature(anInterface));
  }
}
