/*
 * A method addition that carries only its text description.
 */
package com.elnovio.apidiff.report.changes;

public class MethodAdd
    extends OwnedFeatureAdd
    implements MethodChange
{
  public MethodAdd( final String description )
  {
    super( description );
  }
}
