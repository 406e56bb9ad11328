/*
 * Records an added method and reports it as a MethodAdd keyed by the feature's signature; the type
 * map is unused, and for a method named put the message reads "method put added".
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleMethodRecord;
import com.elnovio.apidiff.report.changes.MethodAdd;
import com.elnovio.apidiff.report.changes.MethodChangeWithSignature;

import java.util.HashMap;

public class AddMethodAPIDiff extends AddAPIDiff<SimpleMethodRecord> implements IMethodAPIDiff {
  public AddMethodAPIDiff(SimpleMethodRecord feature) {
    super(feature);
  }

  public MethodChangeWithSignature getChange(HashMap<SimpleBasicTypeRecord, SimpleBasicTypeRecord> oldTypesToNewTypes) {
    return new MethodChangeWithSignature(getFeature().getSignature(), new MethodAdd("method " + getFeature().getName() + " added"));
  }
}
