/*
 * Pairs an implemented-interface signature with one change. Equality, hashing and text all come
 * from the generic base class.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.ImplementedInterfaceSignature;

public class ImplementedInterfaceChangeWithSignature
    extends OwnedFeatureChangeWithSignature<ImplementedInterfaceSignature, ImplementedInterfaceChange>
{
  public ImplementedInterfaceChangeWithSignature( final ImplementedInterfaceSignature signature,
      final ImplementedInterfaceChange change )
  {
    super( signature, change );
  }
}
