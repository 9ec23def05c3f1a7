/*
 * Sealed base for timestamped device events; name is the concrete subclass's simple name.
 */
package net.tornelor.patriot.data

sealed class Event(
        open val deviceId: String,
        open val updatedOn: Long) {
    val name: String = this::class.java.simpleName
}
