/*
 * A property addition that carries only its text description.
 */
package com.elnovio.apidiff.report.changes;

public class PropertyAdd
    extends OwnedFeatureAdd
    implements PropertyChange
{
  public PropertyAdd( final String description )
  {
    super( description );
  }
}
