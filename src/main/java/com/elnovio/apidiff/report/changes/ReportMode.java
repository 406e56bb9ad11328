package com.elnovio.apidiff.report.changes;

import com.elnovio.apidiff.shaded.com.google.common.collect.Sets;

import java.util.Set;

/**
 * ALL lists the names of all three single modes. Each other mode lists only its own name.
 */
public enum ReportMode {
  ADD_ONLY("ADD_ONLY"),
  CHANGE_ONLY("CHANGE_ONLY"),
  DEPRECATION_ONLY("DEPRECATION_ONLY"),
  ALL("ADD_ONLY", "CHANGE_ONLY", "DEPRECATION_ONLY")
  ;
  
  private Set<String> _values;
  
  private ReportMode(String... values) {
    this._values = Sets.newHashSet(values);
  }
  
  // a set of only the modes that should show changes
  private static Set<ReportMode> changeReportModes = 
      Sets.immutableEnumSet(ALL, CHANGE_ONLY);
  
  // a set of only the modes that should show additions
  private static Set<ReportMode> addReportModes = 
      Sets.immutableEnumSet(ALL, ADD_ONLY);
  
  // a set of only the modes that should show deprecations
  private static Set<ReportMode> deprecationReportModes = 
      Sets.immutableEnumSet(ALL, DEPRECATION_ONLY);
  
  /**
   * Each check passes for its own single mode and for ALL. Every other mode, including null,
   * returns false.
   */
  public static boolean isChangeMode(ReportMode mode) {
    return changeReportModes.contains(mode);
  }

  public static boolean isAddMode(ReportMode mode) {
    return addReportModes.contains(mode);
  }

  public static boolean isDeprecationMode(ReportMode mode) {
    return deprecationReportModes.contains(mode);
  }

  /**
   * For example, ALL returns three names and CHANGE_ONLY returns one.
   */
  public Set<String> getValues() {
    return _values;
  }
}
