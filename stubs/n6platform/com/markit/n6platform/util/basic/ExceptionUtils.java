/*
 * Stand-in for the n6platform utilities' ExceptionUtils, which no registry serves: throws any
 * throwable as it is, checked or not, without declaring it.
 */
package com.markit.n6platform.util.basic;

public final class ExceptionUtils {

  private ExceptionUtils() {}

  /** Never returns; the return type lets callers write {@code throw sneakyThrow(e)}. */
  public static RuntimeException sneakyThrow(Throwable throwable) {
    throw ExceptionUtils.<RuntimeException>throwAs(throwable);
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> E throwAs(Throwable throwable) throws E {
    throw (E) throwable;
  }
}
