/*
 * Runs the app end to end under Robolectric, with a MockWebServer answering as the hub. Each test
 * resets shared state and points the app's hub setting at the server. It then starts activities or
 * the sync service and checks views, requests and storage. Answers must be queued with enqueue
 * before the code that requests them runs, and takeRequest returns the app's requests in the order
 * they were sent. startList, row and openDetails are the shared steps: start the list and wait for
 * content or an error, build a row view, and open the details screen for a device's JSON.
 */
package net.tornelor.patriot

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.preference.EditTextPreference
import android.preference.PreferenceManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import com.beust.klaxon.JsonObject
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import net.tornelor.patriot.activities.DeviceDetailsActivity
import net.tornelor.patriot.activities.MainActivity
import net.tornelor.patriot.activities.SettingsActivity
import net.tornelor.patriot.config.hubAccessToken
import net.tornelor.patriot.config.hubUrl
import net.tornelor.patriot.data.Fields
import net.tornelor.patriot.data.MqttSwitch
import net.tornelor.patriot.data.SwitchState
import net.tornelor.patriot.data.TemperatureReported
import net.tornelor.patriot.mappers.deviceToJson
import net.tornelor.patriot.mappers.parser
import net.tornelor.patriot.mappers.toLocalDateTimeString
import net.tornelor.patriot.repositories.getDatabase
import net.tornelor.patriot.repositories.getRepository
import net.tornelor.patriot.services.PatrIoTService
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's jobs, each run from the app's start against a hub played by MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val hub = MockWebServer()
    /**
     * This is a getter, so each use reads the application Robolectric created for the current
     * test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetSingletons()
        hub.start()
        // The server's port changes from run to run, so the address is taken from the running
        // server.
        app.setHub(hub.url("/").toString())
    }

    @After
    fun tearDown() = hub.shutdown()

    private fun startList(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.devices_list)
        // Either condition ends the wait, so tests that expect a failing load use this helper too.
        waitFor { list.adapter.count > 0 || activity.snackbarText() != null }
        return activity
    }

    private fun row(activity: MainActivity, position: Int) = activity.findViewById<ListView>(R.id.devices_list).let {
        // A null convertView asks the adapter to inflate a new row, so every call returns a
        // separate view.
        it.adapter.getView(position, null, it)
    }

    private fun openDetails(device: String): DeviceDetailsActivity =
            Robolectric.buildActivity(DeviceDetailsActivity::class.java, Intent(app, DeviceDetailsActivity::class.java)
                    .putExtra(Fields.device, device)).setup().get().also { waitFor { true } }

    @Test
    fun startListsTheHubsThermostats() {
        // Saving the living room first puts a temperature reading in storage for the row's chart.
        // The hub's answer decides which rows appear.
        app.getRepository().save(listOf(livingRoom))
        hub.enqueue(hubDevices(livingRoom, bedroom))
        val activity = startList()

        assertEquals("/devicesAndEvents", hub.takeRequest().path)
        assertEquals(2, activity.findViewById<ListView>(R.id.devices_list).adapter.count)
        val view = row(activity, 0)
        assertEquals("Living room", view.findViewById<TextView>(R.id.device_title).text)
        assertEquals("20.4°", view.findViewById<TextView>(R.id.device_content).text)
        // The living room's reading is 300 seconds old (the history test charts it at now - 300),
        // which shows as 5 minutes ago.
        assertEquals("5 minutes ago", view.findViewById<TextView>(R.id.device_updatedOn).text)
        val battery = view.findViewById<TextView>(R.id.device_battery)
        assertEquals("45%", battery.text)
        // Index 2 of compoundDrawablesRelative is the end drawable. Here it is the battery icon
        // chosen for 45%.
        assertEquals(R.drawable.ic_battery_30_black_24dp, shadowOf(battery.compoundDrawablesRelative[2]).createdFromResId)
        val switchOn = view.findViewById<TextView>(R.id.device_title).compoundDrawablesRelative[2]
        // The title's end drawable marks the switch; a device whose switch is off has none there.
        assertEquals(R.drawable.waves2, shadowOf(switchOn).createdFromResId)
        val chart = view.findViewById<LineChart>(R.id.device_temperature_history_line)
        waitFor { chart.data != null }
        assertEquals(20.4f, chart.data.getDataSetByIndex(0).getEntryForIndex(0).y)
        // The bedroom reports no battery level, so its row shows N/A.
        assertEquals("N/A", row(activity, 1).findViewById<TextView>(R.id.device_battery).text)
    }

    @Test
    fun aRecycledRowShowsNoLineOfTheDeviceItShowedBefore() {
        app.getRepository().save(listOf(livingRoom))
        hub.enqueue(hubDevices(livingRoom, bedroom.copy(events = emptyMap())))
        val activity = startList()
        val list = activity.findViewById<ListView>(R.id.devices_list)
        fun chart(view: android.view.View) = view.findViewById<LineChart>(R.id.device_temperature_history_line)

        val shown = row(activity, 0)
        waitFor { chart(shown).data != null }
        // The living-room view is passed as convertView for position 1, and the adapter must clear
        // its chart.
        list.adapter.getView(1, shown, list)
        assertNull(chart(shown).data)

        // The new row is handed to position 1 before its own living-room chart load has finished.
        val rebound = list.adapter.getView(1, row(activity, 0), list)
        val fresh = row(activity, 0)
        // Waiting for a fresh living-room row gives the earlier load time to finish, so a late
        // result landing on the rebound view would show by now.
        waitFor { chart(fresh).data != null }
        assertNull(chart(rebound).data)
    }

    @Test
    fun offlineReadsStoredDevicesAndShowsTheErrorWhenStorageFailsToo() {
        hub.enqueue(hubDevices(livingRoom))
        // This successful load also writes the living room to storage, and the offline start below
        // reads it back.
        startList()
        hub.enqueue(MockResponse().setResponseCode(500))
        val offline = startList()
        assertEquals("Living room", row(offline, 0).findViewById<TextView>(R.id.device_title).text)

        // Every stored device's JSON becomes an empty object, so the storage read fails as well.
        app.getDatabase().use { execSQL("UPDATE Devices SET data = ?", arrayOf("{}")) }
        hub.enqueue(MockResponse().setResponseCode(500))
        val failed = startList()
        // With both sources failing, the snackbar carries the hub's error, as HubTest's
        // whenBothFailTheHubsErrorIsReported expects of DeviceRepository.
        assertTrue(failed.snackbarText()!!.startsWith("Invalid response"))
    }

    @Test
    fun settingsStoreTheHubAddressAndToken() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        (settings.findPreference("hubAddress") as EditTextPreference).text = "http://127.0.0.1:9/"
        (settings.findPreference("hubAccessToken") as EditTextPreference).text = "token-1"
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("http://127.0.0.1:9/", preferences.hubUrl())
        assertEquals("token-1", preferences.hubAccessToken())
    }

    @Test
    fun aRowOpensDetailsWithTabsAndBackSlidesOut() {
        hub.enqueue(hubDevices(livingRoom))
        val main = startList()
        row(main, 0).findViewById<android.view.View>(R.id.btnNextDeviceDetails).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // The enter animation is checked on the list activity, which starts the details screen.
        assertEquals(R.anim.enter, shadowOf(main).pendingTransitionEnterAnimationResourceId)

        val details = Robolectric.buildActivity(DeviceDetailsActivity::class.java, intent).setup().get()
        assertEquals("Living room", details.findViewById<Toolbar>(R.id.details_toolbar).title)
        val tabs = details.findViewById<android.view.View>(R.id.slidingTabLayout).findAll<TextView>()
        assertEquals(listOf("Details", "History"), tabs.map { it.text.toString() })
        // Tapping the second tab goes through SlidingTabLayout's click listener, which sets the
        // pager's current page.
        tabs[1].performClick()
        assertEquals(1, details.findViewById<ViewPager>(R.id.container).currentItem)

        assertTrue(details.onSupportNavigateUp())
        assertTrue(details.isFinishing)
        // Navigating up finishes the screen and sets the left_to_right transition.
        assertEquals(R.anim.left_to_right, shadowOf(details).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun detailsPageShowsTheThermostatAndNaForWhatItLacks() {
        val page = openDetails(deviceJson(bedroom)).window.decorView
        fun text(id: Int) = page.findViewById<TextView>(id).text.toString()
        assertEquals("GenericWirelessThermostat", text(R.id.thermostat_deviceType))
        assertEquals("t2", text(R.id.thermostat_id))
        assertEquals("18.0°", text(R.id.thermostat_temperature))
        // The bedroom reading is 120 seconds old, and the details page shows it as a local date
        // and time rather than a relative phrase.
        assertEquals((now - 120).toLocalDateTimeString(), text(R.id.thermostat_updatedOn))
        assertEquals("N/A", text(R.id.thermostat_battery_level))
        assertEquals("19.0°", text(R.id.thermostat_set_home_temperature))
        assertEquals("16.5°", text(R.id.thermostat_set_away_temperature))
        assertEquals(listOf("s2", "Radiator", "SonoffHttpSwitch"),
                listOf(text(R.id.thermostat_switch_id), text(R.id.thermostat_switch_name), text(R.id.thermostat_switch_type)))
    }

    @Test
    fun setTemperaturePostsTheActionAndShowsARefusal() {
        val details = openDetails(deviceJson(livingRoom))
        val page = details.window.decorView
        val home = page.findViewById<TextView>(R.id.thermostat_set_home_temperature)
        // Opens the set-point dialog, sets its single number picker and confirms. The picker
        // counts tenths of a degree, so 225 becomes 22.5°.
        fun pick(value: Int, setPoint: TextView = home) {
            setPoint.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.window!!.decorView.findAll<NumberPicker>().single().value = value
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }

        hub.enqueue(MockResponse())
        pick(225)
        waitFor { home.text == "22.5°" }
        val request = hub.takeRequest()
        assertEquals("POST /device/t1/action HTTP/1.1", request.requestLine)
        assertEquals("secret", request.getHeader("Access-Token"))
        val body = parser.parse(StringBuilder(request.body.readUtf8())) as JsonObject
        // Each request carries both set points; changing only the home value sends the device's
        // away value, 17.0, unchanged.
        assertEquals(listOf(22.5, 17.0), listOf(body.double("temperatureHome"), body.double("temperatureAway")))

        hub.enqueue(MockResponse().setResponseCode(401))
        pick(230)
        waitFor { details.snackbarText() != null }
        // After the 401 the shown value stays at 22.5°, not the refused 23.0°.
        assertEquals("22.5°", home.text)

        // Removes the refused request from the server's queue, so the next takeRequest returns the
        // away request.
        hub.takeRequest()
        hub.enqueue(MockResponse())
        pick(160, page.findViewById(R.id.thermostat_set_away_temperature))
        // Three requests in all: the accepted home change, the refused one, then the away change.
        waitFor { hub.requestCount == 3 }
        val away = parser.parse(StringBuilder(hub.takeRequest().body.readUtf8())) as JsonObject
        // The away request sends home 22.5, the last accepted value, showing the refused 23.0 was
        // not kept.
        assertEquals(listOf(22.5, 16.0), listOf(away.double("temperatureHome"), away.double("temperatureAway")))
    }

    @Test
    fun historyPageChartsTheStoredWeekAndTheMarkerShowsLocalTime() {
        app.getRepository().save(listOf(livingRoom))
        val details = openDetails(deviceJson(livingRoom))
        // Page 1 is the History tab.
        details.findViewById<ViewPager>(R.id.container).currentItem = 1
        val chart = details.window.decorView.findAll<LineChart>().single()
        waitFor { chart.data != null }
        // Chart x values are epoch seconds stored as Float. A Float cannot hold every second count
        // of that size exactly, so the expected value goes through the same conversion.
        assertEquals((now - 300).toFloat(), chart.data.getDataSetByIndex(0).getEntryForIndex(0).x)

        chart.marker.refreshContent(Entry((now - 300).toFloat(), 20.4f), Highlight())
        // The marker formats the Float x turned back into a Long, which can differ from the exact
        // second, so the expected string is built the same way.
        assertEquals(((now - 300).toFloat().toLong()).toLocalDateTimeString(), chart.marker.findViewById<TextView>(R.id.markerView).text)
    }

    @Test
    fun mqttSwitchDetailsShowOnePlaceholderPage() {
        val mqtt = MqttSwitch("m1", "Hall light", "home/hall", state = SwitchState.SWITCH_ON)
        val details = openDetails(JsonObject(mapOf(Fields.device to deviceToJson(mqtt))).toJsonString())
        assertEquals("Hall light", details.findViewById<Toolbar>(R.id.details_toolbar).title)
        // An MQTT switch gets one page, where a thermostat gets Details and History.
        assertEquals(1, details.findViewById<ViewPager>(R.id.container).adapter!!.count)
    }

    @Test
    fun backgroundSyncIsScheduledAndSavesTheHubsDevices() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity's onCreate has registered exactly one pending job, and the assertions below
        // check that job's settings.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        val service = ComponentName(app, PatrIoTService::class.java)
        assertEquals(service, job.service)
        assertTrue(job.isPeriodic)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        // JobScheduler refuses a service that is not protected by BIND_JOB_SERVICE, so the
        // manifest entry is checked as well.
        assertEquals("android.permission.BIND_JOB_SERVICE", app.packageManager.getServiceInfo(service, 0).permission)

        hub.enqueue(hubDevices(livingRoom))
        val sync = Robolectric.buildService(PatrIoTService::class.java).create().get()
        // JobParameters is built by hand, with job id 1 matching SYNC_JOB_ID.
        val params = JobParameters(null, null, 1, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        // Returning true means the work goes on asynchronously and the service reports completion
        // later through jobFinished, which isJobFinished observes.
        assertTrue(sync.onStartJob(params))
        waitFor { shadowOf(sync).isJobFinished }
        assertEquals(livingRoom.events[TemperatureReported::class], app.getRepository().findAll().single().events[TemperatureReported::class])

        // For the second run, storage is made unreadable and the hub fails, and the job must still
        // report that it finished.
        app.getDatabase().use { execSQL("UPDATE Devices SET data = ?", arrayOf("{}")) }
        hub.enqueue(MockResponse().setResponseCode(500))
        val failing = Robolectric.buildService(PatrIoTService::class.java).create().get()
        assertTrue(failing.onStartJob(params))
        waitFor { shadowOf(failing).isJobFinished }
    }
}
