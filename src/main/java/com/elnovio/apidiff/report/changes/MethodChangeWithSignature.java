/*
 * Pairs a method signature with one method change, and rejects a rename whose parameter count
 * differs from the original.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.MethodSignature;

public class MethodChangeWithSignature
    extends OwnedFeatureChangeWithSignature<MethodSignature, MethodChange>
{
  public MethodChangeWithSignature( final MethodSignature signature, final MethodChange change )
  {
    super( signature, change );

    // MethodMove is an OwnedFeatureRename too, so it is checked here. For example, a 2-parameter
    // method renamed to a 3-parameter one throws.
    if( change instanceof OwnedFeatureRename && signature.getParameters().size() != ((MethodSignature) ((OwnedFeatureRename)change).getNewSignature()).getParameters().size() ) {
      throw new IllegalStateException( "It should not be possible to rename to a method with a different number of parameters" );
    }
  }
}
