/*
 * Binds a feature's signature to one change on it. Objects of this type are compared by value, and
 * the exact runtime class takes part in the comparison. Subclasses only fix the signature and
 * change types; the final methods stop them from altering equality or text.
 */
package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.features.Signature;

public abstract class OwnedFeatureChangeWithSignature<S extends Signature, C extends OwnedFeatureChange>
{
  private final S _signature;
  private final C _change;

  public OwnedFeatureChangeWithSignature( final S signature, final C change )
  {
    _signature = signature;
    _change = change;
  }

  public S getSignature()
  {
    return _signature;
  }

  public C getChange()
  {
    return _change;
  }

  /**
   * Requires the exact same class. A method pair and a property pair with equal parts therefore
   * never match.
   */
  public final boolean equals( Object o )
  {
    return (o != null) &&
        (o.getClass().equals( this.getClass() )) &&
        _signature.equals( ((OwnedFeatureChangeWithSignature) o)._signature ) &&
        getChange().equals( ((OwnedFeatureChangeWithSignature) o).getChange() );
  }

  /**
   * Combines the two hashes as signature times 31 plus change. For example, hashes 7 and 3 give
   * 7*31+3 = 220.
   */
  public final int hashCode()
  {
    int i = _signature.hashCode();
    i = (i * 31) + getChange().hashCode();
    return i;
  }

  /**
   * Appends the change text directly after the signature. Rename text starts with a space, as in
   * "sig moved to newSig". A null change prints " has no change" instead.
   */
  public final String toString()
  {
    final StringBuilder sb = new StringBuilder()
      .append( getSignature().toString() );
    if( _change == null ) {
      sb.append( " has no change" );
    }
    else {
      sb.append( _change.toString() );
    }
    return sb.toString();
  }
}
