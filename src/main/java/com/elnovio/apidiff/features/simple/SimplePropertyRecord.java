/*
 * Records a named property on an owning type, with the name held in a PropertySignature.
 */
package com.elnovio.apidiff.features.simple;

import com.elnovio.apidiff.features.PropertySignature;

public class SimplePropertyRecord extends SimpleOwnedRecord<PropertySignature> {
  public SimplePropertyRecord(SimpleBasicTypeRecord typeRecord, String propertyName) {
    super(typeRecord, new PropertySignature(propertyName));
  }

  public String getName() {
    return getSignature().getName();
  }
}
