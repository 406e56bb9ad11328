/*
 * A Guava predicate that accepts product versions in an inclusive range. For example, from 1.0.0
 * to 2.0.0 accepts both 1.0.0 and 2.0.0 but rejects 2.0.1.
 */
package com.elnovio.apidiff.version;

import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;

public class RangeProductVersionPredicate implements Predicate<ProductVersion> {

  private final String _appCode;
  private final Version _fromVersion;
  private final Version _toVersion;

  public RangeProductVersionPredicate(String appCode, Version fromVersion, Version toVersion) {
    _appCode = appCode;
    _fromVersion = fromVersion;
    _toVersion = toVersion;
  }

  /*
   * appCode, from and to may each be null, meaning no restriction on that part
   */
  @Override
  public boolean apply(ProductVersion id) {
    // Branch versions compare above every release, so they pass only when the upper bound is null
    // or is itself a branch.
    return (_appCode == null || id.getApp().equals(_appCode))
      && (_fromVersion == null || _fromVersion.compareTo(id.getVersion()) <= 0)
      && (_toVersion == null || _toVersion.compareTo(id.getVersion()) >= 0);
  }
}
