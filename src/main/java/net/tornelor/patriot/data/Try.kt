/*
 * A sealed type that is covariant in T, so a Try<Int> can be used where a Try<Any> is expected.
 */
package net.tornelor.patriot.data

sealed class Try<out T>
