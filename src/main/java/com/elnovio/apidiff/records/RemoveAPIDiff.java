/*
 * Base for every diff that drops a feature. Its only addition to APIDiff is the "remove" command
 * text.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;

public abstract class RemoveAPIDiff<F extends ISimplePrimaryRecord>
        extends APIDiff<F>
{
  public RemoveAPIDiff(F feature)
  {
    super(feature);
  }

  public static final String COMMAND = "remove";

  /**
   * Subclasses inherit this command unchanged, so every removal reports the same word.
   */
  protected String getCommand()
  {
    return COMMAND;
  }
}
