/*
 * Records an added implemented interface and turns it into a change keyed by the feature's
 * signature. The old-to-new type map is ignored, and the ImplementedInterfaceAdd is built with a
 * null argument.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleImplementedInterfaceRecord;
import com.elnovio.apidiff.report.changes.ImplementedInterfaceAdd;
import com.elnovio.apidiff.report.changes.ImplementedInterfaceChangeWithSignature;

import java.util.HashMap;

public class AddImplementedInterfaceAPIDiff extends AddAPIDiff<SimpleImplementedInterfaceRecord> implements IImplementedInterfaceAPIDiff {
  public AddImplementedInterfaceAPIDiff(SimpleImplementedInterfaceRecord feature) {
    super(feature);
  }

  public ImplementedInterfaceChangeWithSignature getChange(HashMap<SimpleBasicTypeRecord, SimpleBasicTypeRecord> oldTypesToNewTypes) {
    return new ImplementedInterfaceChangeWithSignature(getFeature().getSignature(), new ImplementedInterfaceAdd(null));
  }
}
