/*
 * A change that records only a feature's new signature. It is compared by exact class and new
 * signature.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.NamedFeatureSignature;

public abstract class OwnedFeatureRename<S extends NamedFeatureSignature>
    implements OwnedFeatureChange
{

  private final S _newSignature;

  public OwnedFeatureRename( final S newSignature )
  {
    _newSignature = newSignature;
  }

  @Override
  public String toString()
  {
    // The leading space lets OwnedFeatureChangeWithSignature append this directly after the
    // signature.
    return " moved to " + _newSignature.toString();
  }

  @Override
  public int hashCode()
  {
    // Folding in the class hash makes a method rename and a property rename with equal signatures
    // hash differently in most cases.
    int i = this.getClass().hashCode();
    i = i * 31 + _newSignature.hashCode();
    return i;
  }

  @Override
  public boolean equals( final Object o )
  {
    return (o != null) &&
        (o.getClass().equals( this.getClass() )) &&
        _newSignature.equals( ((OwnedFeatureRename) o)._newSignature );
  }

  public S getNewSignature()
  {
    return _newSignature;
  }
}
