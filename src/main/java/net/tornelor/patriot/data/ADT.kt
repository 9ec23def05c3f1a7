/*
 * Runs a block, returning its value as Success or any thrown Throwable as Failure.
 */
package net.tornelor.patriot.data

inline fun <T> Try(body: () -> T): Try<T> = try {
    Success(body())
} catch (err: Throwable) {
    Failure(err)
}
