package com.elnovio.apidiff.records;

/**
 * APIDiffMatchStateProblem enumerates the possible ways in which an APIDiff can be found to be incompatible with a change from an API dump comparison
 */
public enum APIDiffMatchStateProblem {
  /**
   * Stored as APIDiffMatchState's invalid reason; that reason is null when none applies.
   */
  NEW_FEATURE_DOESNT_EXIST,
  OLD_FEATURE_STATIC_NEW_FEATURE_NOT_STATIC,
  NEW_TYPE_NOT_SAME_OR_NARROWING_OF_OLD_TYPE,
  NEW_OWNING_TYPE_NOT_SAME_OR_WIDENING_OF_OLD_OWNING_TYPE,
  NEW_PARAMETERS_NOT_BACKWARD_COMPATIBLE_WITH_OLD_PARAMETERS
}
