/*
 * Event marking a device as sleeping at the updatedOn timestamp.
 */
package net.tornelor.patriot.data

data class DeviceSleeping(override val deviceId: String,
                          override val updatedOn: Long) : Event(deviceId, updatedOn)
