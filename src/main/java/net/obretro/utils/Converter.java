/*
 * Turns one source value of type T into a value of type R.
 */
package net.obretro.utils;

public interface Converter<T, R> {
    R convert(T source);
}
