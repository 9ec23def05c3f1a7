/*
 * Provides Robolectric test fixtures and helpers. It defines two thermostats whose events are
 * timed relative to one shared now, and mock hub responses built with deviceToJson. It also clears
 * the app's singletons, stores the hub address and token in default preferences, pumps the main
 * looper until a condition holds, and searches view trees.
 */
package net.tornelor.patriot

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.beust.klaxon.JsonObject
import com.beust.klaxon.json
import net.tornelor.patriot.data.BatteryLevelReported
import net.tornelor.patriot.data.Device
import net.tornelor.patriot.data.Event
import net.tornelor.patriot.data.GenericWirelessThermostat
import net.tornelor.patriot.data.MqttSwitch
import net.tornelor.patriot.data.SonoffHttpSwitch
import net.tornelor.patriot.data.SwitchState
import net.tornelor.patriot.data.TemperatureReported
import net.tornelor.patriot.data.TemperatureWasSet
import net.tornelor.patriot.mappers.deviceToJson
import net.tornelor.patriot.repositories.HubRestSingleton
import net.tornelor.patriot.repositories.SQLiteSingleton
import net.tornelor.patriot.repositories.SingletonDeviceRepository
import okhttp3.mockwebserver.MockResponse
import org.robolectric.Shadows.shadowOf

/**
 * Seconds since the epoch, read once when the file loads; fixtures subtract from it, so now - 300
 * is five minutes before it.
 */
val now = System.currentTimeMillis() / 1000

/**
 * Keys each event by its runtime class, so a later event of the same class replaces an earlier
 * one: two TemperatureReported arguments keep only the last.
 */
fun eventsOf(vararg events: Event) = events.associateBy { it::class }

/**
 * Carries all three event kinds, including a battery level of 45; its temperature report is 300 s
 * old and its TemperatureWasSet 3600 s old.
 */
val livingRoom = GenericWirelessThermostat("t1", "Living room",
        MqttSwitch("s1", "Heater", "home/heater", state = SwitchState.SWITCH_ON),
        eventsOf(TemperatureReported("t1", now - 300, 20.4), BatteryLevelReported("t1", now - 300, 45),
                TemperatureWasSet("t1", now - 3600, 21.5, 17.0)))

/** A thermostat that has reported no battery level yet. */
val bedroom = GenericWirelessThermostat("t2", "Bedroom", SonoffHttpSwitch("s2", "Radiator", state = SwitchState.SWITCH_OFF),
        eventsOf(TemperatureReported("t2", now - 120, 18.0), TemperatureWasSet("t2", now - 7200, 19.0, 16.5)))

/** The hub's answer to GET devicesAndEvents. */
fun hubDevices(vararg devices: Device): MockResponse = MockResponse().setBody(
        json { obj("devices" to array(devices.map { deviceToJson(it) })) }.toJsonString())

/**
 * One device as a JSON string, serialized the same way as each element of hubDevices' array.
 */
fun deviceJson(device: Device) = deviceToJson(device).toJsonString()

/** The app's singletons outlive Robolectric's per-test application: start each test without them. */
fun resetSingletons() {
    // For each pair, the named declared field of the owner object is made accessible by reflection
    // and set to null; a name the class lacks throws NoSuchFieldException.
    listOf(SingletonDeviceRepository to "instance", SQLiteSingleton to "instance", SQLiteSingleton to "instanceRepo",
            HubRestSingleton to "instance").forEach { (owner, field) ->
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, null)
    }
}

fun Context.setHub(address: String, token: String = "secret") {
    // commit writes synchronously, so the values are stored before this returns.
    PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString("hubAddress", address).putString("hubAccessToken", token).commit()
}

/** Runs the main looper until condition holds, while the app's background threads work. */
fun waitFor(condition: () -> Boolean) {
    // After 10 seconds the check throws IllegalStateException "timed out"; the condition is tested
    // before that check, so a condition met on the last pass still returns.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs tasks queued on the main looper, so results posted there from other threads take
        // effect before the condition is tested.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // Pauses 20 ms between passes so other threads can progress.
        Thread.sleep(20)
    }
}

/**
 * Pre-order, depth first: the view itself, then each child's subtree in child index order.
 */
fun View.allViews(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

/** The message of the Snackbar that the activity shows, or null when none shows. */
fun Activity.snackbarText(): String? =
        window.decorView.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()

/**
 * reified T lets filterIsInstance keep views of T or its subclasses, in allViews' order.
 */
inline fun <reified T : View> View.findAll(): List<T> = allViews().filterIsInstance<T>()
