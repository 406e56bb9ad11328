/*
 * A Guava predicate that keeps product versions whose application code equals the given code
 * exactly, whatever their version.
 */
package com.elnovio.apidiff.version;

import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;

public class NameProductVersionPredicate implements Predicate<ProductVersion> {

  private final String _appCode;

  public NameProductVersionPredicate(String appCode) {
    _appCode = appCode;
  }

  @Override
  public boolean apply(ProductVersion id) {
    return id.getApp().equals(_appCode);
  }
}
