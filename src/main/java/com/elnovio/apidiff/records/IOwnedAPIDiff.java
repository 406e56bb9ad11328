/*
 * Contract for diffs of features that belong to a type. Callers get the old feature record and ask
 * for the report change it implies.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.features.simple.SimpleOwnedRecord;
import com.elnovio.apidiff.report.changes.OwnedFeatureChangeWithSignature;

import java.util.HashMap;

public interface IOwnedAPIDiff<F extends SimpleOwnedRecord, C extends OwnedFeatureChangeWithSignature>
{
  public F getFeature();
  /**
   * The map takes old types to their new types, so implementations can tell whether an owned
   * feature stayed with its owner or moved.
   */
  public C getChange(HashMap<SimpleBasicTypeRecord, SimpleBasicTypeRecord> oldTypesToNewTypes);
}
