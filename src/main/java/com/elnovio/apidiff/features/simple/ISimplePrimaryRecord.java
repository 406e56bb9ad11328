/*
 * Marks records that render as text and also supply a detail message.
 */
package com.elnovio.apidiff.features.simple;

public interface ISimplePrimaryRecord extends ISimpleRecord {

  public String toString();
  public String detailMessage();
}
