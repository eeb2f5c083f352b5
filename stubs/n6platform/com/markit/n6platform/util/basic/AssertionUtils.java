/*
 * Stand-in for the n6platform utilities' AssertionUtils, which no registry serves: argument checks
 * that return the checked value and throw IllegalArgumentException naming the argument.
 */
package com.markit.n6platform.util.basic;

public final class AssertionUtils {

  private AssertionUtils() {}

  public static <T> T notNull(T value, String name) {
    if (value == null) {
      throw new IllegalArgumentException(name + " must not be null");
    }
    return value;
  }

  public static String notBlank(String value, String name) {
    if (StringUtils.isBlank(value)) {
      throw new IllegalArgumentException(name + " must not be blank");
    }
    return value;
  }
}
