/*
 * An implemented-interface removal that carries only its text description.
 */
package com.elnovio.apidiff.report.changes;

public class ImplementedInterfaceRemove
    extends OwnedFeatureRemove
    implements ImplementedInterfaceChange
{

  public ImplementedInterfaceRemove( final String description )
  {
    super( description );
  }
}
