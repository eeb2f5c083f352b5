/*
 * Stand-in for the n6platform utilities' MaxRetriesExceedException, which no registry serves:
 * thrown when every attempt ended in a result or exception that asked for another try.
 */
package com.markit.n6platform.util.retry;

public class MaxRetriesExceedException extends RuntimeException {

  private final transient Object result;

  public MaxRetriesExceedException(String message, Object result) {
    super(message, result instanceof Throwable error ? error : null);
    this.result = result;
  }

  /** The last attempt's result, or the exception it threw. */
  public Object getResult() {
    return result;
  }
}
