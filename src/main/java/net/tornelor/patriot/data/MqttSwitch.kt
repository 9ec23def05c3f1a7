/*
 * A switch device tied to an MQTT topic, adding that topic to the shared switch fields.
 */
package net.tornelor.patriot.data

import kotlin.reflect.KClass

data class MqttSwitch(
    override val id: String,
    override val name: String,
    val topic: String,
    override val events: Map<KClass<out Event>, Event> = emptyMap(),
    override val state: SwitchState
) : Switch(id, name, events, state)
