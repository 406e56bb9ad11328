/*
 * An implemented-interface addition that carries only its text description.
 */
package com.elnovio.apidiff.report.changes;

public class ImplementedInterfaceAdd
    extends OwnedFeatureAdd
    implements ImplementedInterfaceChange
{
  public ImplementedInterfaceAdd( final String description )
  {
    super( description );
  }
}
