/*
 * Groups implemented-interface changes under OwnedFeatureChange without adding members.
 */
package com.elnovio.apidiff.report.changes;

public interface ImplementedInterfaceChange
  extends OwnedFeatureChange
{
}
