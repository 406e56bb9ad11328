/*
 * Reports the tool version from a system property, defaulting to 1.1.
 */
package com.elnovio.apidiff;

public class ToolVersion {
  
  public static final String TOOL_VERSION_KEY = "upgradediff.toolVersion";
  public static String getToolVersion() {
    return System.getProperty(TOOL_VERSION_KEY, "1.1");
  }
}
