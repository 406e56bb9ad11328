package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.records.APIDiff;

/**
 * One diff of an {@link APIDiffCache}, linked to the node of the next version's cache that renames
 * or removes the feature it leads to. Nodes are equal when their diffs are equal, so a cache keeps
 * one node for a diff that both the changes and the additions pass append.
 */
public class APIDiffNode {
  public final APIDiff<?> apiDiff;
  private APIDiffNode _next;

  public APIDiffNode(APIDiff<?> apiDiff) {
    this.apiDiff = apiDiff;
  }

  public APIDiffNode getNext() {
    return _next;
  }

  public void setNext(APIDiffNode next) {
    _next = next;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof APIDiffNode && apiDiff.equals(((APIDiffNode) other).apiDiff);
  }

  @Override
  public int hashCode() {
    return apiDiff.hashCode();
  }
}
