/*
 * Two-argument boolean test over operands of possibly different types.
 */
package com.elnovio.apidiff.util;

public interface BiPredicate<T, U>
{
  public boolean test(T op1, U op2);
}
