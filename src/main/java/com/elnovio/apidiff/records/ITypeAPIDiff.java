/*
 * Contract for diffs of whole types: the old type record, whether it is a display key, and its
 * report change.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;
import com.elnovio.apidiff.report.changes.TypeChange;

public interface ITypeAPIDiff
{
  public SimpleBasicTypeRecord getFeature();
  public boolean isDisplayKey();
  public TypeChange getTypeChange();
}
