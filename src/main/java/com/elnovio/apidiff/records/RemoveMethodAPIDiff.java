/*
 * Records a removed method and turns it into a method change. The change is keyed by the old
 * signature and carries the diff's public description.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.report.changes.MethodChangeWithSignature;
import com.elnovio.apidiff.report.changes.MethodRemove;

import java.util.HashMap;

public class RemoveMethodAPIDiff
        extends RemoveAPIDiff<SimpleMethodRecord>
        implements IMethodAPIDiff
{
  public RemoveMethodAPIDiff(SimpleMethodRecord feature)
  {
    super(feature);
  }


  /**
   * The type map goes unused: a removal has no new owner to compare. So the result depends only on
   * the old record and the description.
   */
  public MethodChangeWithSignature getChange(HashMap<SimpleBasicTypeRecord, SimpleBasicTypeRecord> oldTypesToNewTypes)
  {
    return new MethodChangeWithSignature(getFeature().getSignature(),
                                         new MethodRemove(getPublicDescription()));
  }
}
