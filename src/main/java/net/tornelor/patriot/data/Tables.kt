package net.tornelor.patriot.data

/**
 * Table names; each Table object alongside lists columns or indexes for one.
 */
object Tables {
    val Devices = "Devices"
    val TemperatureReported = "TemperatureReported"
    val TemperatureWasSet = "TemperatureWasSet"
    val BatteryLevelReported = "BatteryLevelReported"
    val DeviceSleeping = "DeviceSleeping"
    val DeviceIsAwake = "DeviceIsAwake"
}
