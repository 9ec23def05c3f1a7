/*
 * A switch device that adds no fields of its own, and whose events default to an empty map.
 */
package net.tornelor.patriot.data

import kotlin.reflect.KClass

data class SonoffHttpSwitch(override val id: String, override val name: String, override val events: Map<KClass<out Event>, Event> = emptyMap(), override val state: SwitchState) : Switch(id, name, events, state)
