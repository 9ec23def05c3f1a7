/*
 * The successful case of Try, wrapping a result; with out T, a Success<Int> can be used where a
 * Success<Number> is expected.
 */
package net.tornelor.patriot.data

data class Success<out T>(val result: T) : Try<T>()
