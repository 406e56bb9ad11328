/*
 * Joins the type-record and simple-record contracts and redeclares equals and hashCode for type
 * records.
 */
package com.elnovio.apidiff.features.simple;

import com.elnovio.apidiff.features.ITypeRecord;

public interface ISimpleTypeRecord extends ITypeRecord, ISimpleRecord {

  public int hashCode();
  public boolean equals(Object o);
}
