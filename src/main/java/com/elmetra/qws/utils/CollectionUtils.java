/*
 * Size helpers that treat null as zero, and linear-scan search helpers over arrays and lists. Each
 * search walks its input in order and stops at the first hit. A hit is decided by equals, by a
 * caller-supplied BiPredicate, or by a Comparable probe.
 */
package com.elmetra.qws.utils;

import com.elmetra.scoreboard.BiPredicate;

import java.util.List;

public class CollectionUtils {
    public static <T> int length(T[] coll) {
        return coll == null ? 0 : coll.length;
    }

    public static <T> int size(List<T> list) {
        return list == null ? 0 : list.size();
    }

    /**
     * Returns true at the first item for which predicate.test(item, anotherItem) holds; an empty
     * list gives false.
     */
    public static <T, V> boolean anyMatch(List<T> list, V anotherItem, BiPredicate<T, V> predicate) {
        for (T item : list) {
            if (predicate.test(item, anotherItem)) {
                return true;
            }
        }
        return false;
    }

    public static <T, V> boolean anyMatch(T[] array, V anotherItem, BiPredicate<T, V> predicate) {
        for (T item : array) {
            if (predicate.test(item, anotherItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every element must appear in array; if no elements are passed, the loop is skipped and the
     * result is true.
     */
    public static boolean containsAll(String[] array, String... elements) {
        for (String element : elements) {
            if (!containsString(array, element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True once any element is found; if no elements are passed, the result is false.
     */
    public static boolean containsAny(String[] array, String... elements) {
        for (String element : elements) {
            if (containsString(array, element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls equals on each array item, so the probe may be null but the array entries must not be.
     */
    public static boolean containsString(String[] array, String element) {
        for (String item : array) {
            if (item.equals(element)) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean containsElement(T[] array, T element) {
        for (T item : array) {
            if (item.equals(element)) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean containsItem(List<T> list, T item) {
        for (T l : list) {
            if (l.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first item for which comparable.compareTo(item) is 0, or null if none matches;
     * the probe, not the item, drives the comparison.
     */
    public static <T> T findMatch(List<T> list, Comparable<T> comparable) {
        for (T item : list) {
            if (comparable.compareTo(item) == 0) {
                return item;
            }
        }
        return null;
    }

    public static <T> T findMatch(T[] array, Comparable<T> comparable) {
        for (T item : array) {
            if (comparable.compareTo(item) == 0) {
                return item;
            }
        }
        return null;
    }
}
