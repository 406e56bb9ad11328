package com.elnovio.apidiff.apidump;

import com.elnovio.apidiff.records.APIDiff;

/**
 * One diff of an {@link APIDiffCache}, linked to the node of the next version's cache that renames
 * or removes the feature it leads to. Nodes are equal only to themselves.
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
}
