/*
 * Table names, which match the middle part of each index name, such as IX_Devices_DeviceType.
 */
package net.tornelor.patriot.data

object Tables {
    val devices = "Devices"
    val temperatureReported = "TemperatureReported"
    val temperatureWasSet = "TemperatureWasSet"
    val batteryLevelReported = "BatteryLevelReported"
    val deviceSleeping = "DeviceSleeping"
    val deviceIsAwake = "DeviceIsAwake"
}
