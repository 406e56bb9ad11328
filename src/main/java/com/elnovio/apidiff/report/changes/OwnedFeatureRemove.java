package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.shaded.com.google.common.base.Objects;

/**
 * A feature removed from a type, with the public description of its removal. Equal to a removal of the same class with the same description.
 */
public abstract class OwnedFeatureRemove
    implements OwnedFeatureChange
{
  private final String _description;

  public OwnedFeatureRemove( final String description )
  {
    _description = description;
  }

  public String getDescription()
  {
    return _description;
  }

  @Override
  public String toString()
  {
    // The leading space lets this text follow the signature directly.
    return " removed";
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode( this.getClass(), _description );
  }

  @Override
  public boolean equals( final Object o )
  {
    return (o != null) &&
        (o.getClass().equals( this.getClass() )) &&
        Objects.equal( _description, ((OwnedFeatureRemove) o)._description );
  }
}
