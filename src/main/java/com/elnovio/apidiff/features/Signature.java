package com.elnovio.apidiff.features;

/**
 * The identifier of a feature.  Two features with the same _signature must not
 * exist as features on the same entity. Two features with the same _signature
 * must mean the same thing when combined with the _parent feature record (this
 * second requirement is needed because a property signature record does not
 * identify its return type). Implementers of this interface must have valid
 * hashCode, equals, and toString methods.
 */
public interface Signature {

}
