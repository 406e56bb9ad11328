/*
 * A method removal that carries only its text description.
 */
package com.elnovio.apidiff.report.changes;

public class MethodRemove
    extends OwnedFeatureRemove
    implements MethodChange
{
  public MethodRemove( final String description )
  {
    super( description );
  }
}
