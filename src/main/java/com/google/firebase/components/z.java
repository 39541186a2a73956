package com.google.firebase.components;

import unnamed.Provider;

/**
 * A thread safe lazy initialization container.
 */
public class z<T> implements Provider<T> {
  private static final Object a = new Object();

  /**
   * Sentinel instead of null marks "not yet computed", so a provider that returns null is cached
   * too.
   */
  private volatile Object b = a;

  private volatile Provider<T> c;

  public z(Provider<T> provider) {
    this.c = provider;
  }

  @SuppressWarnings("unchecked")
  @Override
  public T get() {
    Object result = b;
    if (result == a) {
      synchronized (this) {
        result = b;
        if (result == a) {
          b = result = c.get();
          c = null;
        }
      }
    }
    return (T) result;
  }
}
