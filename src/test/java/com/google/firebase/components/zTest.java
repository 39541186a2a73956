/*
 * Expects z to leave the provider uncalled until the first get, and to answer a second get with
 * the same null without calling the provider again, which would then have returned "again".
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.Provider;

public class zTest {
    @Test
    public void computesOnceAndOnlyWhenAsked() {
        final int[] calls = new int[1];
        z<String> lazy = new z<>(new Provider<String>() {
            @Override
            public String get() {
                calls[0]++;
                return calls[0] == 1 ? null : "again";
            }
        });
        assertEquals(0, calls[0]);
        assertNull(lazy.get());
        assertNull(lazy.get());
        assertEquals(1, calls[0]);
    }
}
