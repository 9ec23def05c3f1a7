package net.tornelor.patriot

import android.app.Activity
import android.os.Looper
import android.preference.EditTextPreference
import android.widget.ListView
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import net.tornelor.patriot.activities.SettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test (the plain test run leaves it out): Robolectric is the app's host here. It enters the
 * hub's address and token in the settings, starts the app the way a phone's launcher does and
 * prints what each row of the list shows. The README's start command runs it against the hub
 * stand-in: -Dhub=<address> -Dtoken=<access token>.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        (settings.findPreference("hubAddress") as EditTextPreference).text = System.getProperty("hub", "http://127.0.0.1:8080/")
        (settings.findPreference("hubAccessToken") as EditTextPreference).text = System.getProperty("token", "secret")

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val start = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(start, launch).setup().get()
        val list = activity.findViewById<ListView>(R.id.devices_list)
        waitFor { list.adapter.count > 0 || activity.snackbarText() != null }
        activity.snackbarText()?.let { println("Error: $it") }

        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        rows.forEach { row ->
            fun text(id: Int) = row.findViewById<TextView>(id).text
            val title = row.findViewById<TextView>(R.id.device_title)
            val points = row.findViewById<LineChart>(R.id.device_temperature_history_line).data?.getDataSetByIndex(0)?.entryCount ?: 0
            println(listOf(title.text, text(R.id.device_content), text(R.id.device_updatedOn), "battery ${text(R.id.device_battery)}",
                    if (title.compoundDrawablesRelative[2] != null) "switch on" else "switch off", "3-day line: $points points")
                    .joinToString(" | "))
        }
    }
}
