/*
 * A method change giving both the method's new signature and its new owning type; as a rename it
 * also faces the parameter-count check.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.MethodSignature;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;

public class MethodMove
    extends OwnedFeatureMove<MethodSignature>
    implements MethodChange
{
  public MethodMove( final MethodSignature newSignature, final SimpleBasicTypeRecord newOwningType )
  {
    super( newSignature, newOwningType );
  }
}
