/*
 * A shared record of the void type: TYPE is its only instance, printed as "void".
 */
package com.elnovio.apidiff.features.simple;

public class SimpleVoidTypeRecord implements ISimpleTypeRecord {

  public static final SimpleVoidTypeRecord TYPE = new SimpleVoidTypeRecord();

  private SimpleVoidTypeRecord() {
    // Singleton
  }

  @Override
  public String toString() {
    return "void";
  }
}
