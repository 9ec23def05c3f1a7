/*
 * Names of the data column and the device-type index for the devices table.
 */
package net.tornelor.patriot.data

object TableDevices {
    val data = "data"
    val IX_Devices_DeviceType = "IX_Devices_DeviceType"
}
