/*
 * Splits serialized argument lists at top-level commas, using nesting counters to track brackets.
 */
package com.elnovio.apidiff.features;

import java.util.ArrayList;

public class RecordUtil {

  /**
   * Splits the given argument list into top-level arguments.  Block types are
   * treated as a single argument; commas within the block argument are ignored.
   */
  public static String[] splitArgumentList(String data) {
    ArrayList<String> args = new ArrayList<>();

    // The three counters are summed, so brackets are not checked to match by kind.
    int openParameterizedTypes = 0;
    int openArrays = 0;
    int openParens = 0;

    int dataLen = data.length();
    int wordStartIndex = 0;
    for (int i = 0; i < dataLen; i++) {
      char c = data.charAt(i);
      switch (c) {
        case ',':

          // Commas count only when no (, < or [ is open; e.g. "Map<K, V>, int" yields "Map<K, V>"
          // and "int".
          if (openArrays + openParameterizedTypes + openParens == 0) {
            String arg = data.substring(wordStartIndex, i).trim();
            assert arg.length() > 0;
            args.add(arg);
            wordStartIndex = i + 1;
          }
          break;
        case '(':
          openParens++;
          break;
        case ')':
          openParens--;
          break;
        case '<':
          openParameterizedTypes++;
          break;
        case '>':
          openParameterizedTypes--;
          break;
        case '[':
          openArrays++;
          break;
        case ']':
          openArrays--;
          break;
      }
    }

    assert openArrays + openParameterizedTypes + openParens == 0;
    //add the final one
    if (dataLen > 0) {
      String arg = data.substring(wordStartIndex, dataLen).trim();
      if (arg.length() > 0) {
        args.add(arg);
      } else {
        assert args.size() == 0;
      }
    }

    String[] retVal = new String[args.size()];
    args.toArray(retVal);
    return retVal;
  }
}
