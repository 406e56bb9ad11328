/*
 * Records an added type; getTypeChange wraps the type record in a TypeAdd, and isDisplayKey passes
 * the question through to that record.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.report.changes.TypeAdd;
import com.elnovio.apidiff.report.changes.TypeChange;

public class AddTypeApiDiff extends AddAPIDiff<SimpleBasicTypeRecord> implements ITypeAPIDiff {

  public AddTypeApiDiff(SimpleBasicTypeRecord feature) {
    super(feature);
  }

  public boolean isDisplayKey() {
    return getFeature().isDisplayKey();
  }

  public TypeChange getTypeChange() {
    return new TypeAdd(getFeature());
  }
}
