/*
 * Equality by equals, where two nulls match and a single null never does.
 */
package com.mivorio.dev476632.app507918;

public final class NullSafeComparer {
    private NullSafeComparer() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
