package com.elnovio.apidiff.records;

/**
 * APIDiffDuplicateState contains information about whether an APIDiff represents a duplicated API change
 */
public class APIDiffDuplicateState {
  /**
   * False until a caller marks the diff; each APIDiff owns its own instance.
   */
  private boolean _unresolvedDuplicate;

  public APIDiffDuplicateState() {
  }

  public void setUnresolvedDuplicate(boolean unresolvedDup) {
    _unresolvedDuplicate = unresolvedDup;
  }

  public boolean isUnresolvedDuplicate() {
    return _unresolvedDuplicate;
  }
}
