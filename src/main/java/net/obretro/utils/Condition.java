/*
 * Tests a candidate of type T and answers whether it satisfies.
 */
package net.obretro.utils;

public interface Condition<T> {
    boolean satisfied(T candidate);
}
