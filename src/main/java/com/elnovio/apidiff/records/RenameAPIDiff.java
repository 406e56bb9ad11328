/*
 * Base for diffs pairing an old feature with its new counterpart. The old feature sits in APIDiff,
 * and the new one is kept here.
 */
package com.elnovio.apidiff.records;

import com.elnovio.apidiff.features.simple.ISimplePrimaryRecord;

public abstract class RenameAPIDiff<F extends ISimplePrimaryRecord>
        extends APIDiff<F>
{
  protected RenameAPIDiff(F oldFeature, F newFeature)
  {
    super(oldFeature);
    _renamedFeature = newFeature;
  }

  /**
   * Prints both ends of the rename, for example "Foo Bar" for Foo renamed to Bar.
   */
  @Override
  public String getFeatureLine() {
    return getFeature().toString() + " " + getRenamedFeature().toString();
  }

  static final String COMMAND = "rename";
  protected String getCommand()
  {
    return COMMAND;
  }

  public final F getRenamedFeature()
  {
    return _renamedFeature;
  }

  private final F _renamedFeature;

  /**
   * Two renames are equal only when the inherited comparison passes and their destination features
   * are also equal. So the same source renamed to two different targets gives distinct diffs.
   */
  @Override
  public final boolean equals(Object o)
  {
    return super.equals(o) &&
           getRenamedFeature().equals(((RenameAPIDiff<F>)o).getRenamedFeature());
  }
}
