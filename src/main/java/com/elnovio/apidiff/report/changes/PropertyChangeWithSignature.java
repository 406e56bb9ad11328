/*
 * Pairs a property signature with one property change; the base class gives value equality.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.PropertySignature;

public class PropertyChangeWithSignature
    extends OwnedFeatureChangeWithSignature<PropertySignature, PropertyChange>
{
  public PropertyChangeWithSignature( final PropertySignature signature, final PropertyChange change )
  {
    super( signature, change );
  }
}
