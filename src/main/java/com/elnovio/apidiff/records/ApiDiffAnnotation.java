package com.elnovio.apidiff.records;

import com.elnovio.apidiff.shaded.com.google.common.base.Predicate;

/**
 * An annotation keyword for the diff file
 */
public enum ApiDiffAnnotation {
  FIX_ME("FIXME"), IGNORE("Ignore");

  private String _value;

  private ApiDiffAnnotation(String value) {
    _value = value;
  }

  public String getValue() {
    return _value;
  }

  /**
   * True when the diff carries this annotation, whatever its value, null included.
   */
  public Predicate<APIDiff> has() {
    return new Predicate<APIDiff>() {
      @Override
      public boolean apply(APIDiff record) {
        return record.getAnnotations().containsKey(ApiDiffAnnotation.this);
      }
    };
  }
}
