/*
 * A property change that records only the property's new signature, with rename equality.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.PropertySignature;

public class PropertyRename
    extends OwnedFeatureRename<PropertySignature>
    implements PropertyChange
{
  public PropertyRename( final PropertySignature newSignature )
  {
    super( newSignature );
  }
}
