/*
 * Sealed base for commands addressed to one device; name holds the concrete subclass's simple
 * name.
 */
package net.tornelor.patriot.data

sealed class Action(
        open val accessToken: String,
        open val deviceId: String) {
    val name: String = this::class.java.simpleName
}
