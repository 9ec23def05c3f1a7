/*
 * An Event that holds one temperature reading for a device at updatedOn.
 */
package net.tornelor.patriot.data

data class TemperatureReported(override val deviceId: String,
                               override val updatedOn: Long,
                               val temperature: Double) : Event(deviceId, updatedOn)
