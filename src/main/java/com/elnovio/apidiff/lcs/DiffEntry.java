package com.elnovio.apidiff.lcs;

/**
 * One element of a diff with what happened to it.
 */
public class DiffEntry<T> {
  private final DiffType _type;
  private final T _diffable;

  public DiffEntry(DiffType type, T diffable) {
    _type = type;
    _diffable = diffable;
  }

  public DiffType getType() {
    return _type;
  }

  public T getDiffable() {
    return _diffable;
  }

  @Override
  public String toString() {
    return _type + " '" + _diffable + "'";
  }
}
