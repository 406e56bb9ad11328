/*
 * Records a removed property and turns it into a property change. The change is keyed by a
 * signature built from the property's name alone.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.PropertySignature;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimplePropertyRecord;
import com.elnovio.apidiff.report.changes.PropertyChangeWithSignature;
import com.elnovio.apidiff.report.changes.PropertyRemove;

import java.util.HashMap;

public class RemovePropertyAPIDiff
        extends RemoveAPIDiff<SimplePropertyRecord>
        implements IPropertyAPIDiff
{
  /**
   * Built once in the constructor from the feature's name only. Every getChange call therefore
   * reuses the same signature object, and two properties with the same name get equal-looking
   * keys.
   */
  private PropertySignature _signature;

  public RemovePropertyAPIDiff(SimplePropertyRecord feature)
  {
    super(feature);

    _signature = new PropertySignature(feature.getName());
  }

  /**
   * Ignores the type map, since a removed property has no new owner, and attaches the public
   * description to the removal.
   */
  @Override
  public PropertyChangeWithSignature getChange(HashMap<SimpleBasicTypeRecord, SimpleBasicTypeRecord> oldTypesToNewTypes)
  {
    return new PropertyChangeWithSignature(_signature,
                                           new PropertyRemove(getPublicDescription()));
  }
}
