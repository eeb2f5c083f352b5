/*
 * Stand-in for the n6platform utilities' Guards, which no registry serves: the same argument checks
 * as AssertionUtils, a collection test, and a call that rethrows checked exceptions unchecked.
 */
package com.markit.n6platform.util.basic;

import java.util.Collection;
import java.util.concurrent.Callable;

public final class Guards {

  private Guards() {}

  public static <T> T notNull(T value, String name) {
    return AssertionUtils.notNull(value, name);
  }

  public static String notBlank(String value, String name) {
    return AssertionUtils.notBlank(value, name);
  }

  /** True for a non-null collection that holds at least one element. */
  public static boolean notEmpty(Collection<?> collection) {
    return collection != null && !collection.isEmpty();
  }

  public static <T> T uncheckedC(Callable<T> callable) {
    try {
      return callable.call();
    } catch (Exception e) {
      throw ExceptionUtils.sneakyThrow(e);
    }
  }
}
