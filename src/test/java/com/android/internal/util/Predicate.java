package com.android.internal.util;

/** The host's hidden interface that ACRA 4.9 loads; android-all 15 no longer has it. */
public interface Predicate<T> {
    boolean apply(T t);
}
