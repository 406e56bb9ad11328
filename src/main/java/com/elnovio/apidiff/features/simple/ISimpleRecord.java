/*
 * Common marker type for the simple records; it declares no members.
 */
package com.elnovio.apidiff.features.simple;

public interface ISimpleRecord {
}
