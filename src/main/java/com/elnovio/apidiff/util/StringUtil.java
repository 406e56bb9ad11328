package com.elnovio.apidiff.util;

public class StringUtil {

  private StringUtil() {
  }

  /**
   * The string with its first character in upper case: "name" gives "Name".
   */
  public static String capitalize(String value) {
    if (value == null || value.isEmpty()) {
      return value;
    }
    return Character.toUpperCase(value.charAt(0)) + value.substring(1);
  }
}
