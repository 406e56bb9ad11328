/*
 * Holds shared string constants: depot path prefixes and locations, a web address, system property
 * keys, file names, and default relative paths where apidiff files are looked up for apps and the
 * platform.
 */
package com.elnovio.apidiff;

public final class Defaults {

  /**
   * The private constructor keeps this constant holder from being instantiated.
   */
  private Defaults() {
  }

  public static final String P4_DEPOT_PREFIX = "//depot/";
  public static final String P4_HEAD_REV = "... perforceHeadRevision ";

  public static final String P4_REP_LOCATION = "//depot/tools/apidiff/repository";
  public static final String P4_CONFIG_LOCATION = "//depot/tools/apidiff/etc/basedumpMap.xml";

  public static final String P4_WEB_URL = "http://vcs.example/";

  public static String P4_ENABLE_RESOLUTION = "upgradediff.resolveLocalP4";

  public static final String API_BREAK_TEST_FIX = "apiBreakTest.fix";
  public static final String BRANCH_PROPS = "branch.properties";
  public static final String APIDIFFS_FILE = "apidiffs.txt";

  public static final String API_DIFF_APP = "apidiff.files.app";
  public static final String API_DIFF_APP_DEF = "app-@XX@/@XX@-test/apidiff";

  public static final String API_DIFF_PL = "apidiff.files.platform";
  public static final String API_DIFF_PL_DEF = "platform/pl-test/apidiff";
}
