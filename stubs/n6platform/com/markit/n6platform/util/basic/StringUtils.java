/*
 * Stand-in for the n6platform utilities' StringUtils, which no registry serves.
 */
package com.markit.n6platform.util.basic;

public final class StringUtils {

  private StringUtils() {}

  public static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }
}
