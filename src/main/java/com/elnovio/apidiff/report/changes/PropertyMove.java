/*
 * A property change giving both the property's new signature and its new owning type.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.PropertySignature;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;

public class PropertyMove
    extends OwnedFeatureMove<PropertySignature>
    implements PropertyChange
{

  public PropertyMove( final PropertySignature newSignature, final SimpleBasicTypeRecord newOwningType )
  {
    super( newSignature, newOwningType );
  }
}
