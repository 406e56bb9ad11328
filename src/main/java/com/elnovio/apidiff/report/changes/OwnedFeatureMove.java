/*
 * A rename that also records a new owning type. Equality, hashing and text extend the rename's by
 * adding that type.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.NamedFeatureSignature;
import com.elnovio.apidiff.features.simple.SimpleBasicTypeRecord;

public abstract class OwnedFeatureMove<S extends NamedFeatureSignature>
    extends OwnedFeatureRename<S>
{

  /**
   * Compared with equals and hashCode directly, so it must be non-null.
   */
  private SimpleBasicTypeRecord _newOwningType;

  public OwnedFeatureMove( final S newSignature, final SimpleBasicTypeRecord newOwningType )
  {
    super( newSignature );
    _newOwningType = newOwningType;
  }

  public SimpleBasicTypeRecord getNewOwningType()
  {
    return _newOwningType;
  }

  @Override
  public boolean equals( final Object o )
  {
    // super.equals has already required the same class, so the cast only runs on a matching
    // object.
    return super.equals( o ) && _newOwningType.equals( ((OwnedFeatureMove) o)._newOwningType );
  }

  @Override
  public int hashCode()
  {
    // Extends the rename hash with the type. For example, a rename hash of 5 and a type hash of 2
    // give 5*31+2 = 157.
    int i = super.hashCode();
    i = i * 31 + _newOwningType.hashCode();
    return i;
  }

  @Override
  public String toString()
  {
    // Gives text such as " moved to newSig on OwnerType".
    return super.toString() + " on " + _newOwningType;
  }
}
