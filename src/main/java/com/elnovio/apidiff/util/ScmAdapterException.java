package com.elnovio.apidiff.util;

/**
 * Exception thrown by the SCM adapter to indicate an error.
 */
public class ScmAdapterException extends Exception {

  /**
   * Constructs a new instance with the provided message and no cause.
   *
   * @param message the message.
   */
  public ScmAdapterException(String message) {
    super(message);
  }

  /**
   * Constructs a new instance with the provided cause.
   *
   * @param cause the cause.
   */
  public ScmAdapterException(Throwable cause) {
    // The message becomes the cause's toString, as with Exception(Throwable).
    super(cause);
  }

}
