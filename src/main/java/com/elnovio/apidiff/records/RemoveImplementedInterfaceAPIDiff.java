/*
 * Records that a type no longer implements an interface. It turns that into an interface change
 * keyed by the old record's signature.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleImplementedInterfaceRecord;
import com.elnovio.apidiff.report.changes.ImplementedInterfaceChangeWithSignature;
import com.elnovio.apidiff.report.changes.ImplementedInterfaceRemove;

import java.util.HashMap;

public class RemoveImplementedInterfaceAPIDiff
        extends RemoveAPIDiff<SimpleImplementedInterfaceRecord>
        implements IImplementedInterfaceAPIDiff
{
  public RemoveImplementedInterfaceAPIDiff(SimpleImplementedInterfaceRecord feature)
  {
    super(feature);
  }

  /**
   * The type map is ignored because a removal has no destination. Unlike the method and property
   * removals, the ImplementedInterfaceRemove here carries null rather than a public description.
   */
  public ImplementedInterfaceChangeWithSignature getChange(HashMap<SimpleBasicTypeRecord, SimpleBasicTypeRecord> oldTypesToNewTypes)
  {
    return new ImplementedInterfaceChangeWithSignature(getFeature().getSignature(),
                                                       new ImplementedInterfaceRemove(null));
  }

}
