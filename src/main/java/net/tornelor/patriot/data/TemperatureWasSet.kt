/*
 * An Event that holds both the home and the away temperature set for a device at updatedOn.
 */
package net.tornelor.patriot.data

data class TemperatureWasSet(override val deviceId: String,
                             override val updatedOn: Long,
                             val temperatureHome: Double,
                             val temperatureAway: Double) : Event(deviceId, updatedOn)
