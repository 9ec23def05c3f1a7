/*
 * Shows the details of one device that arrives as JSON in the launching intent. onCreate parses
 * that JSON into a device and picks a pager adapter by its runtime type. It then attaches the
 * adapter to the ViewPager and the sliding tab strip, and sets up the toolbar and the status bar.
 * A switch gets one page. A thermostat gets a details tab and a history tab, and both are built
 * from the raw JSON string. Back and Up both end in onBackPressed, which adds a slide animation. A
 * top-level helper parses a thermostat from JSON that a lambda supplies.
 */
package net.tornelor.patriot.activities

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.beust.klaxon.JsonObject
import kotlinx.android.synthetic.main.activity_device_details.*
import net.tornelor.patriot.R
import net.tornelor.patriot.data.Device
import net.tornelor.patriot.data.Fields
import net.tornelor.patriot.data.GenericWirelessThermostat
import net.tornelor.patriot.data.MqttSwitch
import net.tornelor.patriot.fragments.ThermostatDetailsFragment
import net.tornelor.patriot.fragments.ThermostatHistoryFragment
import net.tornelor.patriot.layouts.SlidingTabLayout
import net.tornelor.patriot.mappers.jsonToDevice
import net.tornelor.patriot.mappers.parser

class DeviceDetailsActivity : AppCompatActivity() {

    /**
     * The [FragmentPagerAdapter] that will provide fragments for each of the sections. A
     * [FragmentPagerAdapter] keeps every loaded fragment in memory.
     */
    private lateinit var mSectionsPagerAdapter: FragmentPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_details)

        // The intent must carry extras holding the device JSON under Fields.device, because
        // calling getString on missing extras throws.
        val deviceJson = intent.extras.getString(Fields.device)
        // JSON that is not an object fails the cast, and a null from jsonToDevice stops the
        // activity with IllegalStateException.
        val deviceFromIntent = jsonToDevice(parser.parse(StringBuilder(deviceJson)) as JsonObject)
                ?: throw IllegalStateException("Unable to parse device")

        // Thermostat pages receive the original string rather than the parsed device, so each
        // fragment works from its own copy of the JSON.
        mSectionsPagerAdapter = when (deviceFromIntent) {
            is MqttSwitch -> MqttSwitchPagerAdapter(supportFragmentManager, deviceFromIntent)
            is GenericWirelessThermostat -> ThermostatSectionsPagerAdapter(supportFragmentManager, deviceJson)
            else -> TODO("Unsupported device $deviceFromIntent")
        }

        // Set up the ViewPager with the sections adapter.
        details_toolbar.title = deviceFromIntent.name
        details_toolbar.logoDescription = deviceFromIntent.deviceType
        container.adapter = mSectionsPagerAdapter

        slidingTabLayout.setViewPager(container)
        slidingTabLayout.setCustomTabColorizer(MyTabColorizer)


        // The toolbar becomes the action bar only from here, so the supportActionBar calls below
        // depend on this order.
        setSupportActionBar(details_toolbar)

        // The status bar colour set two lines below only takes effect once the translucent flag is
        // cleared and system bar backgrounds are drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the activity has finished, so the slide animations apply to leaving this
        // screen.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Treats Up like Back and reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        return when (id) {
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns the same values for every position, so all tabs share one indicator value and one
     * divider value.
     */
    object MyTabColorizer : SlidingTabLayout.TabColorizer {
        override fun getIndicatorColor(position: Int): Int {
            return R.color.colorBlack
        }

        override fun getDividerColor(position: Int): Int {
            return R.color.colorWhite
        }
    }

    /**
     * Page 0 is details and page 1 is history, and getCount of 2 keeps getItem within those
     * positions.
     */
    inner class ThermostatSectionsPagerAdapter(fm: FragmentManager, private val deviceJson: String) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> ThermostatDetailsFragment.newInstance(deviceJson)
            1 -> ThermostatHistoryFragment.newInstance(deviceJson)
            else -> throw IllegalAccessError("No such page")

        }

        override fun getCount(): Int = 2

        /**
         * The titles follow the same position order as getItem.
         */
        override fun getPageTitle(position: Int): CharSequence? = when(position) {
            0 -> "Details"
            1 -> "History"
            else -> "No such page"
        }
    }

    inner class MqttSwitchPagerAdapter(fm: FragmentManager, val device: MqttSwitch) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // Adding 1 makes the section number start at 1, so the only page gets section 1.
            return PlaceholderFragment.newInstance(position + 1, device)
        }

        override fun getCount(): Int {
            return 1
        }
    }

    class PlaceholderFragment : Fragment() {
        var sectionNumber: Int = 0
        lateinit var device: Device

        override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val rootView = inflater.inflate(R.layout.fragment_temp_history, container, false)
            return rootView
        }

        companion object {

            /**
             * Both fields are set directly on the new instance, and reading device on an instance
             * not built here throws, because it is lateinit.
             */
            fun newInstance(sectionNumber: Int, device: Device): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                fragment.sectionNumber = sectionNumber
                fragment.device = device
                return fragment
            }
        }
    }
}

/**
 * A null from the lambda parses as the empty object "{}", and the final cast throws unless the
 * parsed device is a GenericWirelessThermostat.
 */
fun genericWirelessThermostat(json: () -> String?): GenericWirelessThermostat {
    val jsonObj = parser.parse(StringBuilder(json() ?: "{}")) as JsonObject
    return jsonToDevice(jsonObj) as GenericWirelessThermostat
}
