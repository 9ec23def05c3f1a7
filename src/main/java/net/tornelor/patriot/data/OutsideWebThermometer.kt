/*
 * A device that reports an outside temperature, which may be null, and a weather value; its events
 * map has no default.
 */
package net.tornelor.patriot.data

import kotlin.reflect.KClass

data class OutsideWebThermometer(
        override val id: String,
        override val name: String,
        override val events: Map<KClass<out Event>, Event>,
        val temperature: Double?,
        val weather: Weather
) : Device(id, name, events)
