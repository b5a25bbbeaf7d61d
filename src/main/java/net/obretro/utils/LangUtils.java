/*
 * Static helpers for null-tolerant list building, filtering and mapping, for equality and hashing
 * of collections, and for first and last element lookups. They also parse numbers and dump maps
 * and intent extras as strings. Every list-producing helper returns a new ArrayList, and the first
 * helpers underpin isEmpty and isNotEmpty for iterables.
 */
package net.obretro.utils;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LangUtils {

    private LangUtils() {
    }

    /**
     * Null elements are dropped, so newNonNullList(a, null, b) has two elements.
     */
    @SafeVarargs
    public static <T> List<T> newNonNullList(T... elements) {
        List<T> result = new ArrayList<>();
        for(T e: elements) {
            if (e != null) {
                result.add(e);
            }
        }
        return result;
    }

    public static <T> boolean equals(T a, T b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Converts eagerly in iteration order; null results from the converter are kept in the list.
     */
    public static <T, R> List<R> map(Iterable<T> collection, Converter<T, R> converter) {
        List<R> result = new ArrayList<>();
        for(T e: collection) {
            result.add(converter.convert(e));
        }
        return result;
    }

    public static <T> List<T> filter(Iterable<T> collection, Condition<T> condition) {
        List<T> result = new ArrayList<>();
        for(T e: collection) {
            if (condition.satisfied(e)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Stops at the first null; with no arguments it returns true.
     */
    public static boolean isNotNull(Object... candidates) {
        for (Object c : candidates) {
            if (c == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: entries a=1 and b=2 give a="1", b="2", in the map's own iteration order. An empty
     * map gives an empty string.
     */
    public static <K, V> String stringify(Map<K, V> map) {
        StringBuilder result = new StringBuilder();
        Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();

            result.append(entry.getKey());
            result.append('=').append('"');
            result.append(entry.getValue());
            result.append('"');
            if (iterator.hasNext()) {
                result.append(',').append(' ');
            }
        }
        return result.toString();
    }

    /**
     * Matches by identity or equals, so a null value finds a null element, and a null array
     * contains nothing. contains below behaves the same way.
     */
    public static <T> boolean contain(T[] array, T value) {
        if (array != null) {
            for(T element: array) {
                if ((element == value) || (value != null && value.equals(element))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any unparsable input gives the fallback, including null, surrounding spaces or a value
     * beyond int range: "12" gives 12, and "12a" gives the fallback.
     */
    public static int asInt(String number, int fallback) {
        try {
            return Integer.valueOf(number);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @SafeVarargs
    public static <T> ArrayList<T> arrayListOf(T... elements) {
        ArrayList<T> result = new ArrayList<>();
        Collections.addAll(result, elements);
        return result;
    }

    /**
     * Compares sizes first, then the sets of distinct elements, so order and duplicate counts are
     * ignored: [a, a, b] and [a, b, b] are equal. Both lists must be non-null.
     */
    public static <T> boolean areEquals(List<T> left, List<T> right) {
        if (left.size() != right.size()) {
            return false;
        } else {
            Set<T> leftSet = new HashSet<>();
            leftSet.addAll(left);

            Set<T> rightSet = new HashSet<>();
            rightSet.addAll(right);

            return leftSet.equals(rightSet);
        }
    }

    /**
     * Sums element hashes with null counted as 0, so the result does not depend on order and
     * overflow simply wraps.
     */
    public static int hashCodeOf(Collection<?> collection) {
        int result = 0;
        Iterator<?> iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            result += next == null ? 0 : next.hashCode();
        }
        return result;
    }

    /**
     * Returns null for a null or empty iterable, and also when the first element itself is null.
     */
    public static <T> T first(Iterable<T> iterable) {
        Iterator<T> iterator = (iterable != null ? iterable.iterator() : null);
        return iterator != null &&  iterator.hasNext() ? iterator.next() : null;
    }

    public static <T> T first(T[] array) {
        return (array != null && array.length > 0) ? array[0] : null;
    }

    /**
     * Uses -1 for a null or empty array, which cannot be told apart from a stored -1.
     */
    public static int first(int[] array) {
        return (array != null && array.length > 0) ? array[0] : -1;
    }

    /**
     * Needs at least one element: next is called before any hasNext check, so an empty iterable
     * makes the iterator throw.
     */
    public static <T> T last(Iterable<T> iterable) {
        Iterator<T> iterator = iterable.iterator();
        T result = iterator.next();
        while (iterator.hasNext()) {
            result = iterator.next();
        }
        return result;
    }

    /**
     * Built on first, so an iterable whose first element is null counts as empty, both here and in
     * isEmpty.
     */
    public static <T> boolean isNotEmpty(Iterable<T> iterable) {
        return first(iterable) != null;
    }

    public static <T> boolean isEmpty(Iterable<T> iterable) {
        return first(iterable) == null;
    }

    public static boolean isEmpty(CharSequence candidate) {
        return candidate == null || candidate.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence candidate) {
        return candidate != null && candidate.length() > 0;
    }

    public static <T> boolean contains(T[] array, T value) {
        if (array != null) {
            for(T element : array) {
                if (element == value || (value != null && value.equals(element))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes one key:value line per extra, with each value in its string form; an intent without
     * extras gives an empty string.
     */
    public static String stringify(Intent intent) {
        StringBuilder result = new StringBuilder();

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for(String key : keys) {
                result.append(key).append(":").append(bundle.get(key)).append("\n");
            }
        }
        return result.toString();
    }

}
