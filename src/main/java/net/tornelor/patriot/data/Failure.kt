/*
 * Failure case of Try, carrying the Throwable that ended the computation.
 */
package net.tornelor.patriot.data

data class Failure<out T> constructor(
        val error: Throwable) : Try<T>()
