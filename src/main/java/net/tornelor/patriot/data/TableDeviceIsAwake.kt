/*
 * Names the unique index used for device-awake rows.
 */
package net.tornelor.patriot.data

object TableDeviceIsAwake {
    val IX_DeviceIsAwake_Unique = "IX_DeviceIsAwake_Unique"
}
