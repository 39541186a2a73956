/*
 * Wraps a provider so its value is computed on the first get and then returned to every caller,
 * using double-checked locking.
 */
package com.google.firebase.components;

import unnamed.Provider;

/**
 * A thread safe lazy initialization container.
 */
public class z<T> implements Provider<T> {
  /**
   * A private sentinel, not null, marks the empty state, so a null result is cached too.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Object instance = UNINITIALIZED;

  private volatile Provider<T> provider;

  public z(Provider<T> provider) {
    this.provider = provider;
  }

  @SuppressWarnings("unchecked")
  @Override
  public T get() {
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          instance = result = provider.get();
          provider = null;
        }
      }
    }
    return (T) result;
  }
}
