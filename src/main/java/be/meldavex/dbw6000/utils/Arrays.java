/*
 * Small helpers for int arrays: a linear membership test that treats null as empty, and a
 * conversion from a collection of Integer.
 */
package be.meldavex.dbw6000.utils;

import java.util.Collection;

/**
 * Helpers on int arrays.
 */
public class Arrays {

    private Arrays() {
    }

    public static boolean contains(int[] array, int value) {
        if (array != null) {
            for (int v : array) {
                if (v == value) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int[] toIntArray(Collection<Integer> values) {
        // A null element throws NullPointerException on unboxing; an empty collection gives an
        // empty array.
        return values.stream().mapToInt(Integer::intValue).toArray();
    }
}
