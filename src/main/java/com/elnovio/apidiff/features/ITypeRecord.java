package com.elnovio.apidiff.features;

/**
 * Anything that can have type information.
 */
public interface ITypeRecord {
}
