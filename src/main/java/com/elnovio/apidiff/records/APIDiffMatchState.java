package com.elnovio.apidiff.records;

/**
 * APIDiffMatchState contains information about the compatibility between an APIDiff and a change from an API dump comparison
 */
public class APIDiffMatchState {
  /**
   * Null until an incompatibility is recorded for this diff.
   */
  private APIDiffMatchStateProblem _invalidReason;

  public APIDiffMatchStateProblem getInvalidReason() {
    return _invalidReason;
  }

  public void setInvalidReason(APIDiffMatchStateProblem invalidReason) {
    _invalidReason = invalidReason;
  }
}
