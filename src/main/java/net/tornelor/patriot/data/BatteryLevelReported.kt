/*
 * Event recording a device's battery level percentage at the updatedOn timestamp.
 */
package net.tornelor.patriot.data

data class BatteryLevelReported(
        override val deviceId: String,
        override val updatedOn: Long,
        val levelPercentage: Int
) : Event(deviceId, updatedOn)
