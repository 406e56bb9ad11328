package com.elnovio.apidiff.lcs;

/**
 * What happened to one element between the old and the new sequence.
 */
public enum DiffType {
  /** only in the new sequence */
  ADD,
  /** only in the old sequence */
  REMOVE,
  /** in both */
  NONE
}
