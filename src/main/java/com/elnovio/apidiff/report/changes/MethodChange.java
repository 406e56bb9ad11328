/*
 * Groups method changes under OwnedFeatureChange and adds no members.
 */
package com.elnovio.apidiff.report.changes;

public interface MethodChange
  extends OwnedFeatureChange
{
}
