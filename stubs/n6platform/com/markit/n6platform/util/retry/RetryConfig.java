/*
 * Stand-in for the n6platform utilities' RetryConfig, which no registry serves: an immutable retry
 * policy with a fixed delay and a maximum number of attempts. Each retryOn... call returns a new
 * config, so a shared default can be specialised without being changed.
 */
package com.markit.n6platform.util.retry;

import java.util.function.Predicate;

public final class RetryConfig {

  private final long delayMillis;
  private final int maxAttempts;
  private final Predicate<Object> retryOnResult;
  private final Predicate<Throwable> retryOnException;

  private RetryConfig(long delayMillis, int maxAttempts, Predicate<Object> retryOnResult,
      Predicate<Throwable> retryOnException) {
    this.delayMillis = delayMillis;
    this.maxAttempts = maxAttempts;
    this.retryOnResult = retryOnResult;
    this.retryOnException = retryOnException;
  }

  /** By default no result and no exception is retried. */
  public static RetryConfig ofFixedDelay(long delayMillis, int maxAttempts) {
    return new RetryConfig(delayMillis, maxAttempts, result -> false, error -> false);
  }

  public RetryConfig retryOnResult(Predicate<Object> predicate) {
    return new RetryConfig(delayMillis, maxAttempts, predicate, retryOnException);
  }

  public RetryConfig retryOnException(Predicate<Throwable> predicate) {
    return new RetryConfig(delayMillis, maxAttempts, retryOnResult, predicate);
  }

  long delayMillis() {
    return delayMillis;
  }

  int maxAttempts() {
    return maxAttempts;
  }

  boolean shouldRetry(Object result) {
    return retryOnResult.test(result);
  }

  boolean shouldRetry(Throwable error) {
    return retryOnException.test(error);
  }
}
