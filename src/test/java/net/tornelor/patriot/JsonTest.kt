/*
 * Checks jsonToDevice against JSON built by deviceJson and against hand-written strings. Every
 * device and event type reads back equal. An unknown device type or a thermostat without its
 * switch throws. JSON lacking a device type or a device reads as null, and an unknown event name
 * drops only that event.
 */
package net.tornelor.patriot

import com.beust.klaxon.JsonObject
import net.tornelor.patriot.data.Device
import net.tornelor.patriot.data.DeviceIsAwake
import net.tornelor.patriot.data.DeviceSleeping
import net.tornelor.patriot.data.Fields
import net.tornelor.patriot.data.HomeAway
import net.tornelor.patriot.data.OutsideWebThermometer
import net.tornelor.patriot.data.TpLinkRouterHomeStatusChecker
import net.tornelor.patriot.data.Weather
import net.tornelor.patriot.mappers.jsonToDevice
import net.tornelor.patriot.mappers.parser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hub's JSON to each device and event type and back; runs under Robolectric for ThreeTen's zone data. */
@RunWith(RobolectricTestRunner::class)
class JsonTest {
    /**
     * The Klaxon parser reads from a StringBuilder, hence the wrapping.
     */
    private fun read(json: String) = jsonToDevice(parser.parse(StringBuilder(json)) as JsonObject)

    private fun roundTrip(device: Device) = read(deviceJson(device))

    @Test
    fun everyDeviceAndEventTypeSurvivesTheRoundTrip() {
        // Sleeping and awake events are added so every event type is covered across the devices.
        val withAllEvents = livingRoom.copy(events = livingRoom.events + eventsOf(DeviceSleeping("t1", now - 50), DeviceIsAwake("t1", now - 40)))
        val devices = listOf(withAllEvents, bedroom,
                TpLinkRouterHomeStatusChecker("r1", "Router", emptyMap(), "127.0.0.1", HomeAway.AWAY),
                OutsideWebThermometer("o1", "Outside", emptyMap(), -3.5, Weather.SNOW))
        devices.forEach { assertEquals(it, roundTrip(it)) }
    }

    @Test
    fun unknownTypesAreRefusedOrSkipped() {
        val device = """{"device": {"deviceId": "x", "deviceType": "Toaster"}}"""
        assertEquals(IllegalArgumentException::class.java, runCatching { read(device) }.exceptionOrNull()?.javaClass)
        assertNull(read("""{"device": {"deviceId": "x"}}"""))
        assertNull(read("""{"${Fields.devices}": []}"""))

        // Renaming the event's type leaves the rest of the JSON valid; the reader skips only that
        // event.
        val unknownEvent = deviceJson(bedroom).replace("\"TemperatureWasSet\"", "\"Rebooted\"")
        // Events are keyed by class, so removing the TemperatureWasSet key gives the expected map.
        assertEquals(bedroom.events - net.tornelor.patriot.data.TemperatureWasSet::class, read(unknownEvent)!!.events)
    }

    @Test
    fun aThermostatWithoutItsSwitchIsRefused() {
        val json = """{"device": {"deviceId": "t9", "deviceType": "GenericWirelessThermostat"}}"""
        assertEquals(IllegalStateException::class.java, runCatching { read(json) }.exceptionOrNull()?.javaClass)
    }
}
