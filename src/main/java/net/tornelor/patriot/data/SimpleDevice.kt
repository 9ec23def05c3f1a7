/*
 * A flat record of a device's name and readings, with every field held as text.
 */
package net.tornelor.patriot.data

data class SimpleDevice(
    val name: String,
    val temperature: String,
    val batteryLevel: String,
    val updatedOn: String
)
