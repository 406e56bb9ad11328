/*
 * A method change that records only the method's new signature.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.MethodSignature;

public class MethodRename
    extends OwnedFeatureRename<MethodSignature>
    implements MethodChange
{
  public MethodRename( final MethodSignature signature )
  {
    super( signature );
  }
}
