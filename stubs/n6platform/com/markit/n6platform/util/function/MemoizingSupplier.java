/*
 * Stand-in for the n6platform utilities' MemoizingSupplier, which no registry serves: computes the
 * delegate's value once, thread-safely, and returns it from then on.
 */
package com.markit.n6platform.util.function;

import java.util.function.Supplier;

public class MemoizingSupplier<T> implements Supplier<T> {

  private final Supplier<T> delegate;
  private volatile boolean computed;
  private T value;

  public MemoizingSupplier(Supplier<T> delegate) {
    this.delegate = delegate;
  }

  @Override
  public T get() {
    if (!computed) {
      synchronized (this) {
        if (!computed) {
          value = delegate.get();
          computed = true;
        }
      }
    }
    return value;
  }
}
