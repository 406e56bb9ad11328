/*
 * Parses and orders three-part release numbers. A string that starts with major.minor.incremental
 * keeps those three numbers and ignores any suffix, so "1.2.3-rc1" becomes 1.2.3. "Branch", or any
 * string containing ".dev.", maps to 0.0.0, which marks a branch and prints as "Branch". Ordering
 * compares the fields numerically, with branches above every release.
 */
package com.elnovio.apidiff.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version implements Comparable<Version> {
  private static final String VERSION_REGEX = "^(\\d+)\\.(\\d+)\\.(\\d+).*$";
  private final int _major;
  private final int _minor;
  private final int _incremental;

  public Version(String version) {
    // This check runs before the pattern, so "1.2.dev.3" becomes a branch instead of failing.
    if (version.equals("Branch") || version.contains(".dev.")) {
      _major = 0;
      _minor = 0;
      _incremental = 0;
    } else {
      Pattern p = Pattern.compile(VERSION_REGEX);
      Matcher m = p.matcher(version);
      // A string such as "1.2" or "v1.2.3" throws IllegalArgumentException.
      if (!m.matches()) {
        throw new IllegalArgumentException("Invalid version: "+version);
      }
      // A number too large for int makes Integer.valueOf throw NumberFormatException.
      _major = Integer.valueOf(m.group(1));
      _minor = Integer.valueOf(m.group(2));
      _incremental = Integer.valueOf(m.group(3));
    }
  }

  /**
   * Any version that parses to 0.0.0, such as "0.0.0", also counts as a branch.
   */
  public boolean isBranch() {
    return _major == 0 && _minor == 0 && _incremental == 0;
  }

  public int getMajor() {
    return _major;
  }

  public int getMinor() {
    return _minor;
  }

  public int getIncremental() {
    return _incremental;
  }

  @Override
  public String toString() {
    return isBranch() ? "Branch" : String.valueOf(_major) + '.' + _minor + '.' + _incremental;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Version that = (Version) o;

    if (_incremental != that._incremental) return false;
    if (_major != that._major) return false;
    if (_minor != that._minor) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = _major;
    result = 31 * result + _minor;
    result = 31 * result + _incremental;
    return result;
  }

  @Override
  public int compareTo(Version other) {
    if (isBranch()) {
      return other.isBranch() ? 0 : 1;
    } else if (other.isBranch()) {
      return -1;
    }
    // The comparison is numeric, so 1.10.0 sorts after 1.9.0.
    if (_major != other._major) {
      return _major < other._major ? -1 : 1;
    }
    if (_minor != other._minor) {
      return _minor < other._minor ? -1 : 1;
    }
    if (_incremental != other._incremental) {
      return _incremental < other._incremental ? -1 : 1;
    }
    return 0;
  }

}
