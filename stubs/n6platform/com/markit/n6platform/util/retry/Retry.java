/*
 * Stand-in for the n6platform utilities' Retry, which no registry serves: runs a call up to the
 * config's maximum attempts with its fixed delay between them.
 */
package com.markit.n6platform.util.retry;

import com.markit.n6platform.util.basic.ExceptionUtils;

import java.util.concurrent.Callable;

public final class Retry {

  private final String name;
  private final RetryConfig config;

  private Retry(String name, RetryConfig config) {
    this.name = name;
    this.config = config;
  }

  public static Retry of(String name, RetryConfig config) {
    return new Retry(name, config);
  }

  /**
   * A result or exception that the config retries is tried again; once the attempts run out a
   * MaxRetriesExceedException carries the last one. Anything else is returned or rethrown as it is.
   */
  public <T> T executeComputable(Callable<T> callable) {
    Object last = null;
    for (int attempt = 1; attempt <= Math.max(1, config.maxAttempts()); attempt++) {
      if (attempt > 1) {
        pause();
      }
      try {
        T result = callable.call();
        if (!config.shouldRetry(result)) {
          return result;
        }
        last = result;
      } catch (Exception e) {
        if (!config.shouldRetry(e)) {
          throw ExceptionUtils.sneakyThrow(e);
        }
        last = e;
      }
    }
    throw new MaxRetriesExceedException(
        "Retry '" + name + "' gave up after " + config.maxAttempts() + " attempts", last);
  }

  private void pause() {
    try {
      Thread.sleep(config.delayMillis());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw ExceptionUtils.sneakyThrow(e);
    }
  }
}
