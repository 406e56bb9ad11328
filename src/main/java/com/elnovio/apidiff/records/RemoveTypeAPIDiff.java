/*
 * Records a removed type, passing display-key status through from the record and reporting a
 * TypeRemove.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.report.changes.TypeRemove;

public class RemoveTypeAPIDiff
        extends RemoveAPIDiff<SimpleBasicTypeRecord>
        implements ITypeAPIDiff
{
  public RemoveTypeAPIDiff(SimpleBasicTypeRecord feature)
  {
    super(feature);
  }

  public boolean isDisplayKey()
  {
    return getFeature().isDisplayKey();
  }

  /**
   * Builds a fresh TypeRemove holding the public description on each call.
   */
  public TypeRemove getTypeChange()
  {
    return new TypeRemove(getPublicDescription());
  }
}
