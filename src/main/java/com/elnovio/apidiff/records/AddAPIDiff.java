/*
 * Base for records whose command word is add; it only fixes that keyword for the rendered text.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;

abstract public class AddAPIDiff<F extends ISimplePrimaryRecord> extends APIDiff<F> {
  public static final String COMMAND = "add";

  public AddAPIDiff(F feature) {
    super(feature);
  }

  protected String getCommand() {
    return COMMAND;
  }

}
