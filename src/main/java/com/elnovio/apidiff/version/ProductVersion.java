/*
 * Pairs an application code with a Version. Equality, hashing and ordering use both parts,
 * ordering by code string first and then by version, so branch versions sort last within an app.
 * toString joins them, so "pl" with 1.2.3 gives "pl1.2.3".
 */
package com.elnovio.apidiff.version;

public final class ProductVersion implements Comparable<ProductVersion> {

  public static final String PL = "pl";

  private String _app;
  private Version _version;

  public ProductVersion(String app, String version) {
    this(app, new Version(version));
  }

  public ProductVersion(String app, Version version) {
    _app = app;
    _version = version;
  }

  /**
   * Splits at a fixed two-character code, so "pl1.2.3" gives app "pl" and version 1.2.3. A string
   * shorter than two characters throws.
   */
  public ProductVersion(String appVersion) {
    _app = appVersion.substring(0, 2);
    _version = new Version(appVersion.substring(2));
  }

  /**
   * Application code, e.g., "pl" (platform).
   */
  public String getApp() {
    return _app;
  }

  public Version getVersion() {
    return _version;
  }

  /**
   * @return true if this is a platform version.
   */
  public boolean isPlatform() {
    return _app.equals(PL);
  }

  @Override
  public boolean equals(Object other) {
    return other != null
           && getClass() == other.getClass()
           && _app.equals(((ProductVersion) other)._app)
           && _version.equals(((ProductVersion) other)._version);
  }

  @Override
  public int hashCode() {
    int result = _app.hashCode();
    result = 31 * result + _version.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return _app + _version;
  }

  @Override
  public int compareTo(ProductVersion other) {
    int result = getApp().compareTo(other.getApp());
    return result != 0 ? result : getVersion().compareTo(other.getVersion());
  }
}
