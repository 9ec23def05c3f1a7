/*
 * Names the unique index used for device-sleeping rows.
 */
package net.tornelor.patriot.data

object TableDeviceSleeping {
    val IX_DeviceSleeping_Unique = "IX_DeviceSleeping_Unique"
}
