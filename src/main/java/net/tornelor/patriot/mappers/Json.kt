/*
 * Converts between Klaxon JsonObject trees and the device, event and action data classes, in both
 * directions. jsonToDevice reads a wrapper with a device object and an optional events array,
 * picks a builder from the Devices enum name in the device type, and turns the events into
 * one-per-class maps through jsonToEvent. deviceToJson and eventToJsonObject write the same field
 * keys back, with timestamps converted by toUnixTimestamp on reading and toOffsetDateTimeString on
 * writing. The JsonObject extensions at the end fetch required fields by throwing
 * IllegalStateException when they are absent, and optional fields by falling back to defaults.
 */
package net.tornelor.patriot.mappers

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.beust.klaxon.json
import kotlin.reflect.KClass
import net.tornelor.patriot.data.Action
import net.tornelor.patriot.data.BatteryLevelReported
import net.tornelor.patriot.data.Device
import net.tornelor.patriot.data.DeviceIsAwake
import net.tornelor.patriot.data.DeviceSleeping
import net.tornelor.patriot.data.Devices
import net.tornelor.patriot.data.Event
import net.tornelor.patriot.data.Fields
import net.tornelor.patriot.data.GenericWirelessThermostat
import net.tornelor.patriot.data.HomeAway
import net.tornelor.patriot.data.MqttSwitch
import net.tornelor.patriot.data.OutsideWebThermometer
import net.tornelor.patriot.data.SetTemperature
import net.tornelor.patriot.data.SonoffHttpSwitch
import net.tornelor.patriot.data.Switch
import net.tornelor.patriot.data.SwitchState
import net.tornelor.patriot.data.TableBatteryLevelReported
import net.tornelor.patriot.data.TableTemperatureReported
import net.tornelor.patriot.data.TemperatureReported
import net.tornelor.patriot.data.TemperatureWasSet
import net.tornelor.patriot.data.TpLinkRouterHomeStatusChecker
import net.tornelor.patriot.data.Weather

val parser = Parser()

/**
 * Returns null when the wrapper has no device object or its type is missing (it falls back to
 * Unknown). A type string that names no Devices constant makes valueOf throw
 * IllegalArgumentException instead. A missing events array gives the device an empty event map.
 */
fun jsonToDevice(jsonObject: JsonObject): Device? {
    return jsonObject.obj(Fields.device)?.let { deviceObject ->
        val events = jsonObject.array<JsonObject>(Fields.events)
        val deviceType = deviceObject.string(Fields.deviceType) ?: Devices.Unknown.name
        when (Devices.valueOf(deviceType)) {
            Devices.GenericWirelessThermostat -> toGenericWirelessThermostat(deviceObject, events)
            Devices.MqttSwitch -> toMqttSwitch(deviceObject, events)
            Devices.TpLinkRouterHomeStatusChecker -> toTpLinkRouterHomeStatusChecker(deviceObject, events)
            Devices.OutsideWebThermometer -> toOutsideWebThermometer(deviceObject, events)
            Devices.SonoffHttpSwitch -> toSonoffHttpSwitch(deviceObject, events)
            Devices.Unknown -> null
        }
    }
}

/**
 * The nested genericSwitch is built with no events, so its event map is always empty and all of
 * the wrapper's events go to the thermostat. A missing genericSwitch object fails with
 * IllegalStateException.
 */
private fun toGenericWirelessThermostat(deviceObject: JsonObject, events: JsonArray<JsonObject>?): GenericWirelessThermostat {
    val id = deviceObject.deviceId()
    val deviceName = deviceObject.name()
    val switchObject= deviceObject.obj(Fields.genericSwitch) ?: error("Switch not found in $deviceObject")
    val genericSwitch = toSwitch(switchObject, events = null)
    val map = toEventMap(events)
    return GenericWirelessThermostat(id = id, name = deviceName, genericSwitch = genericSwitch,
            events = map)
}

/**
 * Only MqttSwitch and SonoffHttpSwitch types are accepted here, and the type field is required.
 * The raw switch object is printed to standard output on every call.
 */
private fun toSwitch(jsonObject: JsonObject, events: JsonArray<JsonObject>?): Switch {
    println(jsonObject)
    return when(Devices.valueOf(jsonObject.deviceType())) {
        Devices.MqttSwitch -> toMqttSwitch(jsonObject, events)
        Devices.SonoffHttpSwitch -> toSonoffHttpSwitch(jsonObject, events)
        else -> error("Unknown switch found: ${jsonObject.deviceType()}")
    }
}

/**
 * The topic is required, while a missing state defaults to SWITCH_OFF through switchState.
 */
private fun toMqttSwitch(deviceObject: JsonObject, events: JsonArray<JsonObject>?) =
        MqttSwitch(id = deviceObject.deviceId(), name = deviceObject.name(),
                topic = deviceObject.stringOrThrow(Fields.topic),
                events = toEventMap(events),
                state = deviceObject.switchState())

fun toSonoffHttpSwitch(deviceObject: JsonObject, events: JsonArray<JsonObject>?) =
        SonoffHttpSwitch(id = deviceObject.deviceId(), name = deviceObject.name(),
                events = toEventMap(events),
                state = deviceObject.switchState())

/**
 * Unlike the switches, the router state is required and must name a HomeAway constant, or valueOf
 * throws.
 */
fun toTpLinkRouterHomeStatusChecker(deviceObject: JsonObject, events: JsonArray<JsonObject>?) =
        TpLinkRouterHomeStatusChecker(id = deviceObject.deviceId(), name = deviceObject.name(),
                events = toEventMap(events), routerHost = deviceObject.routerHost(),
                state = deviceObject.routerState())

/**
 * The temperature is read under the TableTemperatureReported.temperature key, the same key used
 * for temperature events. The weather is required and must name a Weather constant. The declared
 * return type is nullable, but this builder always returns an object.
 */
fun toOutsideWebThermometer(deviceObject: JsonObject, events: JsonArray<JsonObject>?): Device? =
        OutsideWebThermometer(id = deviceObject.deviceId(), name = deviceObject.name(),
                events = toEventMap(events),temperature = deviceObject.temperature(),
                weather = Weather.valueOf(deviceObject.stringOrThrow(Fields.weather)))

/**
 * Events with unknown names are dropped, and the map is keyed by the event's runtime class.
 * Duplicates keep the last one: with two TemperatureReported entries in the array, only the second
 * stays in the map.
 */
private fun toEventMap(events: JsonArray<JsonObject>?): Map<KClass<out Event>, Event> =
        events?.asSequence()?.mapNotNull { jsonToEvent(it) }?.associateBy({it::class}, {it})  ?: emptyMap()

/**
 * The eventName string is matched against the simple class names, so "TemperatureWasSet" selects
 * toTemperatureWasSet. A missing name falls back to the Devices.Unknown name, which matches none
 * of these cases and yields null.
 */
private fun jsonToEvent(eventObject: JsonObject): Event? {
    return when (eventObject.string(Fields.eventName) ?: Devices.Unknown.name) {
        TemperatureReported::class.java.simpleName -> toTemperatureReported(eventObject)
        BatteryLevelReported::class.java.simpleName -> toBatteryLevelReported(eventObject)
        TemperatureWasSet::class.java.simpleName -> toTemperatureWasSet(eventObject)
        DeviceSleeping::class.java.simpleName -> toDeviceSleeping(eventObject)
        DeviceIsAwake::class.java.simpleName -> toDeviceIsAwake(eventObject)
        else -> null
    }
}

/**
 * The updatedOn field is required in every event, and its string is turned into a Unix timestamp
 * by toUnixTimestamp.
 */
fun toDeviceIsAwake(eventObject: JsonObject) = DeviceIsAwake(deviceId = eventObject.deviceId(), updatedOn = eventObject.updatedOn().toUnixTimestamp())

fun toDeviceSleeping(eventObject: JsonObject) = DeviceSleeping(deviceId = eventObject.deviceId(), updatedOn = eventObject.updatedOn().toUnixTimestamp())

/**
 * Both temperatures are required doubles; if either is missing, the whole event fails instead of
 * being skipped.
 */
fun toTemperatureWasSet(eventObject: JsonObject) = TemperatureWasSet(deviceId = eventObject.deviceId(), updatedOn = eventObject.updatedOn().toUnixTimestamp(),
        temperatureHome = eventObject.temperatureHome(), temperatureAway = eventObject.temperatureAway())

/**
 * The level is read under the TableBatteryLevelReported.levelPercentage key as a required int.
 */
fun toBatteryLevelReported(eventObject: JsonObject) = BatteryLevelReported(deviceId = eventObject.deviceId(), updatedOn = eventObject.updatedOn().toUnixTimestamp(),
        levelPercentage = eventObject.levelPercentage())

private fun toTemperatureReported(eventObject: JsonObject) = TemperatureReported(deviceId = eventObject.deviceId(), updatedOn = eventObject.updatedOn().toUnixTimestamp(),
    temperature = eventObject.temperature())

/**
 * Each branch builds its own JsonObject, and the outer json block returns it as the result. The
 * deviceType written here is read back through Devices.valueOf, so it must match a Devices
 * constant name.
 */
fun deviceToJson(device: Device): JsonObject {
    return json {
        when (device) {
            is GenericWirelessThermostat -> json {
                obj(
                        Fields.device to json {
                            obj(
                                    Fields.deviceId to device.id,
                                    Fields.deviceType to device.deviceType,
                                    Fields.name to device.name,
                                    Fields.genericSwitch to json { deviceToJson(device.genericSwitch) }
                            )
                        },
                        Fields.events to json {
                            // Only the event values are written; the class keys are rebuilt on
                            // reading from each event's name.
                            array(device.events.values.map { eventToJsonObject(it) })
                        }
                )
            }
            is MqttSwitch -> json {
                // Switches are written flat, with no device wrapper and no events, so they can be
                // embedded as a thermostat's genericSwitch.
                obj(
                        Fields.deviceId to device.id,
                        Fields.deviceType to device.deviceType,
                        Fields.name to device.name,
                        Fields.topic to device.topic,
                        Fields.state to device.state.name
                )
            }
            is SonoffHttpSwitch -> json {
                obj(
                        Fields.deviceId to device.id,
                        Fields.deviceType to device.deviceType,
                        Fields.name to device.name,
                        Fields.state to device.state.name
                )
            }
            is TpLinkRouterHomeStatusChecker -> json {
                // No events key is written for this device, so reading it back through
                // jsonToDevice gives it an empty event map.
                obj(
                        Fields.device to json {
                            obj(
                                    Fields.deviceId to device.id,
                                    Fields.deviceType to device.deviceType,
                                    Fields.name to device.name,
                                    Fields.routerHost to device.routerHost,
                                    Fields.state to device.state.name
                            )
                        }
                )
            }
            is OutsideWebThermometer -> json {
                // As with the router checker, no events are written, so they are empty after a
                // round trip.
                obj(
                        Fields.device to json {
                            obj(
                                    Fields.deviceId to device.id,
                                    Fields.deviceType to device.deviceType,
                                    Fields.name to device.name,
                                    Fields.temperature to device.temperature,
                                    Fields.weather to device.weather.name
                            )
                        }
                )
            }
        }
    }
}

/**
 * The name written under eventName must equal the event's simple class name for jsonToEvent to
 * recognise it on reading. Otherwise the event is silently dropped.
 */
fun eventToJsonObject(event: Event): JsonObject {
    return when (event) {
        is TemperatureReported -> json {
            obj(
                    Fields.deviceId to event.deviceId,
                    Fields.updatedOn to event.updatedOn.toOffsetDateTimeString(),
                    Fields.eventName to event.name,
                    TableTemperatureReported.temperature to event.temperature)
        }
        is TemperatureWasSet -> json {
            obj(
                    Fields.deviceId to event.deviceId,
                    Fields.updatedOn to event.updatedOn.toOffsetDateTimeString(),
                    Fields.eventName to event.name,
                    Fields.temperatureHome to event.temperatureHome,
                    Fields.temperatureAway to event.temperatureAway)
        }
        is BatteryLevelReported -> json {
            obj(
                    Fields.deviceId to event.deviceId,
                    Fields.updatedOn to event.updatedOn.toOffsetDateTimeString(),
                    Fields.eventName to event.name,
                    TableBatteryLevelReported.levelPercentage to event.levelPercentage)
        }
        is DeviceSleeping -> json {
            obj(
                    Fields.deviceId to event.deviceId,
                    Fields.updatedOn to event.updatedOn.toOffsetDateTimeString(),
                    Fields.eventName to event.name)
        }
        is DeviceIsAwake -> json {
            obj(
                    Fields.deviceId to event.deviceId,
                    Fields.updatedOn to event.updatedOn.toOffsetDateTimeString(),
                    Fields.eventName to event.name)
        }
    }
}

/**
 * Actions are only serialized here, and the output includes the action's access token alongside
 * the target temperatures.
 */
fun actionToJsonObject(action: Action): JsonObject {
    return when (action) {
        is SetTemperature -> json {
            obj(
                Fields.deviceId to action.deviceId,
                Fields.name to action.name,
                Fields.accessToken to action.accessToken,
                Fields.temperatureHome to action.temperatureHome,
                Fields.temperatureAway to action.temperatureAway
            )
        }
    }
}

/**
 * The thrown message includes the whole object, so a missing field shows the full surrounding JSON
 * in the error.
 */
fun JsonObject.stringOrThrow(fieldName: String) = string(fieldName) ?: error("$fieldName not found in $this")

fun JsonObject.doubleOrThrow(fieldName: String) = double(fieldName) ?: error("$fieldName not found in $this")

fun JsonObject.intOrThrow(fieldName: String) = int(fieldName) ?: error("$fieldName not found in $this")

fun JsonObject.deviceId() = stringOrThrow(Fields.deviceId)

fun JsonObject.deviceType() = stringOrThrow(Fields.deviceType)

/**
 * Unlike the id, a missing name does not fail; it becomes "Unknown name".
 */
fun JsonObject.name() = string(Fields.name) ?: "Unknown name"

fun JsonObject.updatedOn() = stringOrThrow(Fields.updatedOn)

fun JsonObject.temperature() = doubleOrThrow(TableTemperatureReported.temperature)

fun JsonObject.temperatureHome() = doubleOrThrow(Fields.temperatureHome)

fun JsonObject.temperatureAway() = doubleOrThrow(Fields.temperatureAway)

fun JsonObject.levelPercentage() = intOrThrow(TableBatteryLevelReported.levelPercentage)

fun JsonObject.routerHost() = stringOrThrow(Fields.routerHost)

/**
 * A state that is missing fails with IllegalStateException, and one that names no HomeAway
 * constant fails with IllegalArgumentException.
 */
fun JsonObject.routerState() = HomeAway.valueOf(stringOrThrow(Fields.state))

/**
 * A missing state defaults to SWITCH_OFF, but a present state that names no SwitchState constant
 * still makes valueOf throw.
 */
fun JsonObject.switchState() = string(Fields.state)?.let { SwitchState.valueOf(it) } ?: SwitchState.SWITCH_OFF
