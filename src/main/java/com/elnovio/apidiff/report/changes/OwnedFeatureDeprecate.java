package com.elnovio.apidiff.report.changes;

/**
 * A feature deprecated on a type. Deprecations of the same class are equal.
 */
public abstract class OwnedFeatureDeprecate
    implements OwnedFeatureChange
{
  @Override
  public String toString()
  {
    // The leading space lets this text follow the signature directly.
    return " deprecated";
  }

  @Override
  public int hashCode()
  {
    return this.getClass().hashCode();
  }

  @Override
  public boolean equals( final Object o )
  {
    return (o != null) && (o.getClass().equals( this.getClass() ));
  }

  /**
   * A property deprecated on a type.
   */
  public static class PropertyDeprecate
      extends OwnedFeatureDeprecate
      implements PropertyChange
  {
  }

  /**
   * A method deprecated on a type.
   */
  public static class MethodDeprecate
      extends OwnedFeatureDeprecate
      implements MethodChange
  {
  }
}
