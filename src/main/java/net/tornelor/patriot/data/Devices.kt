/*
 * Lists device kinds and defines a thermostat whose accessors look up its latest typed events by
 * class in the shared events map.
 */
package net.tornelor.patriot.data

import kotlin.reflect.KClass

enum class Devices {
    Unknown,
    GenericWirelessThermostat,
    MqttSwitch,
    SonoffHttpSwitch,
    TpLinkRouterHomeStatusChecker,
    OutsideWebThermometer
}

// Looks up the latest event of the given type, or null if none was recorded
private inline fun <reified T : Event> Map<KClass<out Event>, Event>.eventOf(eventClass: KClass<T>): T? {
    // T is reified, so this cast is checked: a value stored under a mismatched key throws
    // ClassCastException rather than yielding null.
    return this[eventClass] as T?
}

data class GenericWirelessThermostat(
        override val id: String,
        override val name: String,
        val genericSwitch: Switch,
        override val events: Map<KClass<out Event>, Event> = emptyMap()
) : Device(id, name, events) {

    fun temperatureReported(): TemperatureReported? = events.eventOf(TemperatureReported::class)

    fun batteryLevelReported(): BatteryLevelReported? = events.eventOf(BatteryLevelReported::class)

    fun temperatureWasSet(): TemperatureWasSet? = events.eventOf(TemperatureWasSet::class)
}
