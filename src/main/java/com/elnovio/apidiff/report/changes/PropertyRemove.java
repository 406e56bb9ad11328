/*
 * A property removal that carries only its text description.
 */
package com.elnovio.apidiff.report.changes;

public class PropertyRemove
    extends OwnedFeatureRemove
    implements PropertyChange
{
  public PropertyRemove( final String description )
  {
    super( description );
  }
}
