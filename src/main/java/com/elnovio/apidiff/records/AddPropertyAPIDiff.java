/*
 * Records an added property and reports it as a PropertyAdd keyed by the feature's signature. The
 * old-to-new type map is not used; for a property named size the message is "property size added".
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimplePropertyRecord;
import com.elnovio.apidiff.report.changes.PropertyAdd;
import com.elnovio.apidiff.report.changes.PropertyChangeWithSignature;

import java.util.HashMap;

public class AddPropertyAPIDiff extends AddAPIDiff<SimplePropertyRecord> implements IPropertyAPIDiff {
  public AddPropertyAPIDiff(SimplePropertyRecord feature) {
    super(feature);
  }

  @Override
  public PropertyChangeWithSignature getChange(HashMap<SimpleBasicTypeRecord, SimpleBasicTypeRecord> oldTypesToNewTypes) {
    return new PropertyChangeWithSignature(getFeature().getSignature(), new PropertyAdd("property " + getFeature().getName() + " added"));
  }
}
