/*
 * Stand-in for the n6platform utilities' Conditions, which no registry serves: null coalescing.
 */
package com.markit.n6platform.util.basic;

import java.util.function.Supplier;

public final class Conditions {

  private Conditions() {}

  public static <T> T nvl(T value, T fallback) {
    return value != null ? value : fallback;
  }

  /** The supplier is called only when the value is null. */
  public static <T> T nvl(T value, Supplier<? extends T> fallback) {
    return value != null ? value : fallback.get();
  }
}
