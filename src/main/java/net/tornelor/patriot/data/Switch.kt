/*
 * Base for switch devices: being sealed, every subclass is known at compile time, so a when over a
 * Switch can be exhaustive.
 */
package net.tornelor.patriot.data

import kotlin.reflect.KClass

sealed class Switch(
    override val id: String,
    override val name: String,
    override val events: Map<KClass<out Event>, Event> = emptyMap(),
    open val state: SwitchState,
) : Device(id, name, events)
