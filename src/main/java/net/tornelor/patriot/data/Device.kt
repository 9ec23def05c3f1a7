/*
 * Sealed base for devices; the events map keeps at most one event per KClass key, and deviceType
 * is the subclass's simple name.
 */
package net.tornelor.patriot.data

import kotlin.reflect.KClass

sealed class Device(
        open val id: String,
        open val name: String,
        open val events: Map<KClass<out Event>, Event>) {
    val deviceType: String = this::class.java.simpleName
}
