/*
 * Shows one thermostat, passed as JSON in the fragment arguments, and lets the user change its
 * home or away set-point. newInstance stores the JSON, and onCreateView builds dev from it, fills
 * the text views and wires clicks on the two set-point views to a picker dialog. A confirmed pick
 * sends both set-points to the hub on an IO thread. On success, dev gains a fresh
 * TemperatureWasSet event and the changed text is animated. Otherwise an error is shown on the
 * view.
 */
package net.tornelor.patriot.fragments

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.TextView

import com.transitionseverywhere.ChangeText
import com.transitionseverywhere.TransitionManager

import net.tornelor.patriot.R
import net.tornelor.patriot.activities.genericWirelessThermostat
import net.tornelor.patriot.config.hubAccessToken
import net.tornelor.patriot.data.Fields
import net.tornelor.patriot.data.GenericWirelessThermostat
import net.tornelor.patriot.data.SetTemperature
import net.tornelor.patriot.data.SwitchState
import net.tornelor.patriot.data.TemperatureWasSet
import net.tornelor.patriot.mappers.toLocalDateTimeString
import net.tornelor.patriot.repositories.getHubRepository
import net.tornelor.patriot.views.setDrawableColor
import net.tornelor.patriot.views.showError

import okhttp3.Response

import org.threeten.bp.Instant

import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.subscribeBy
import rx.schedulers.Schedulers

class ThermostatDetailsFragment : Fragment() {

    companion object {
        val TAG: String = "ThermostatDtlFragment"

        /**
         * The JSON is stored under Fields.device, the same key onCreateView reads back, so a
         * recreated fragment can rebuild dev from its arguments.
         */
        fun newInstance(deviceJson: String): ThermostatDetailsFragment {
            val thermostatFragment = ThermostatDetailsFragment()
            val bundle = Bundle()
            bundle.putString(Fields.device, deviceJson)
            thermostatFragment.arguments = bundle
            return thermostatFragment
        }
    }

    // Replaced by each set-point change that the hub accepts, so the next change sends both values
    // as they stand now.
    private lateinit var dev: GenericWirelessThermostat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_thermostat_details, container, false)

        // Used for every field whose reported event is absent, so a thermostat without readings
        // still shows a complete screen.
        val defaultText = resources.getString(R.string.NA)

        dev = genericWirelessThermostat { arguments?.getString(Fields.device) }
        rootView.findViewById<TextView>(R.id.thermostat_deviceType).text = dev.deviceType
        rootView.findViewById<TextView>(R.id.thermostat_id).text = dev.id

        val temperatureReported = dev.temperatureReported()
        rootView.findViewById<TextView>(R.id.thermostat_temperature).text = temperatureReported?.let {
            rootView.resources.getString(R.string.displayTemperature, it.temperature)
        } ?: defaultText
        rootView.findViewById<TextView>(R.id.thermostat_updatedOn).text = temperatureReported?.let {
            it.updatedOn.toLocalDateTimeString()
        } ?: defaultText

        val batteryLevelReported = dev.batteryLevelReported()
        rootView.findViewById<TextView>(R.id.thermostat_battery_level).text = batteryLevelReported?.let {
            rootView.resources.getString(R.string.displayBatteryLevel, it.levelPercentage)
        } ?: defaultText

        val temperatureWasSet = dev.temperatureWasSet()
        rootView.findViewById<TextView>(R.id.thermostat_set_home_temperature).text = temperatureWasSet?.let {
            rootView.resources.getString(R.string.displayTemperature, it.temperatureHome)
        } ?: defaultText
        rootView.findViewById<TextView>(R.id.thermostat_set_away_temperature).text = temperatureWasSet?.let {
            rootView.resources.getString(R.string.displayTemperature, it.temperatureAway)
        } ?: defaultText

        // The lambdas read the dev property when clicked, not when created, so a second change
        // starts from the values the first one set.
        rootView.findViewById<TextView>(R.id.thermostat_set_home_temperature).setOnClickListener { onSetTemperature(rootView, dev, true) }
        rootView.findViewById<TextView>(R.id.thermostat_set_away_temperature).setOnClickListener { onSetTemperature(rootView, dev, false) }

        rootView.findViewById<TextView>(R.id.thermostat_switch_id).text = dev.genericSwitch.id
        rootView.findViewById<TextView>(R.id.thermostat_switch_name).text = dev.genericSwitch.name
        rootView.findViewById<TextView>(R.id.thermostat_switch_type).text = dev.genericSwitch.deviceType

        // A switch that is not on leaves the temperature without its icon. An on switch keeps the
        // icon, tinted dark grey.
        if (dev.genericSwitch.state != SwitchState.SWITCH_ON) {
            rootView.findViewById<TextView>(R.id.thermostat_temperature).setCompoundDrawables(null, null, null, null)
        } else {
            val temperatureView = rootView.findViewById<TextView>(R.id.thermostat_temperature)
            temperatureView.setDrawableColor(R.color.colorDarkGrey)
        }
        return rootView
    }

    private fun onSetTemperature(view: View, dev: GenericWirelessThermostat, isHome: Boolean) {
        // The picker works in tenths of a degree. Its range 0..400 covers 0.0 to 40.0.
        val picker = NumberPicker(view.context)
        picker.minValue = 0
        picker.maxValue = 400
        // Entry v of the displayed list reads "v/10.v%10", so picker value 225 shows "22.5".
        picker.displayedValues = buildDisplayedTemperatureValues(picker.minValue, picker.maxValue)

        val temperatureWasSet = dev.temperatureWasSet()
        if (temperatureWasSet != null) {
            // The last set value is scaled to tenths and truncated. For example, 17.5 becomes 175,
            // and 21.55 becomes 215.
            picker.value = (if (isHome) temperatureWasSet.temperatureHome * 10 else temperatureWasSet.temperatureAway * 10).toInt()
        }
        val layout = FrameLayout(view.context)
        layout.addView(picker, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))

        AlertDialog.Builder(view.context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    val newTemp = picker.value / 10.0
                    Log.i(TAG, "Changed temp to " + newTemp)
                    setNewTemperature(view, dev, newTemp, isHome)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()

    }

    private fun setNewTemperature(view: View, dev: GenericWirelessThermostat, newTemp: Double, home: Boolean) {
        // Without a context neither the repository nor the preferences can be reached, so the call
        // fails at once.
        val ctx = view.context ?: throw IllegalStateException("Context is null")
        val hubRepository = ctx.getHubRepository()
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val accessToken = prefs.hubAccessToken()
        // SetTemperature always carries both the home and the away value. The one not being
        // changed is taken from the last set values, reported or accepted since, or 20.0 if none.
        // For example, setting home to 22.0 with away last set to 17.5 sends (22.0, 17.5).
        val temperatureHome = if (home) newTemp else {
            val set = dev.temperatureWasSet()
            if (set != null) set.temperatureHome else 20.0
        }
        val temperatureAway = if (home) {
            val set = dev.temperatureWasSet()
            if (set != null) set.temperatureAway else 20.0
        } else newTemp
        // The request runs on the IO scheduler, and the result is delivered on the main thread
        // because the handlers change views.
        hubRepository.invoke(SetTemperature(accessToken, dev.id, temperatureHome, temperatureAway))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy({ response ->
                    // Only the status is read, so the body is released at once.
                    response.close()
                    // Only the HTTP status decides success. The body was never needed, so closing
                    // it first loses nothing.
                    if (response.isSuccessful) {
                        // Adding a pair under TemperatureWasSet::class replaces any earlier entry
                        // with that key. The new event is stamped with the current epoch second
                        // and carries the values actually sent.
                        this.dev = dev.copy(events = dev.events + (TemperatureWasSet::class to TemperatureWasSet(dev.id, Instant.now().epochSecond, temperatureHome, temperatureAway)))
                        // The root view returned by onCreateView is the view passed here, so the
                        // cast holds for it. The transition fades the old text out and the new
                        // text in.
                        TransitionManager.beginDelayedTransition(view as ViewGroup, ChangeText().setChangeBehavior(ChangeText.CHANGE_BEHAVIOR_OUT_IN))
                        if (home) {
                            val tempTextView = view.findViewById<TextView>(R.id.thermostat_set_home_temperature)
                            tempTextView.text = view.resources.getString(R.string.displayTemperature, newTemp)
                        } else {
                            val tempTextView = view.findViewById<TextView>(R.id.thermostat_set_away_temperature)
                            tempTextView.text = view.resources.getString(R.string.displayTemperature, newTemp)
                        }
                    } else {
                        Log.e(TAG, "Invalid response on invoking action: " + response)
                        // The non-success response is wrapped in a Throwable because showError is
                        // called with one, as in the failure handler below.
                        view.showError(InvalidResponse(response))
                    }
                }, { throwable ->
                    Log.e(TAG, "Error on invoking action: " + throwable.message, throwable)
                    // Network or repository failures arrive here instead of as a response, so
                    // nothing in dev or the labels changes.
                    view.showError(throwable)
                })
    }

    /**
     * Produces ten strings per whole degree from start up to max - 1. For start 0 and max 400 that
     * is 4000 entries, from "0.0" to "399.9". Index i*10+item holds "i.item", which is what lets a
     * picker value in tenths map directly to its label.
     */
    private fun buildDisplayedTemperatureValues(start: Int = 0, max: Int): Array<String> {
        val arr = arrayListOf<String>()
        for (i in start..max - 1) {
            for (item in 0..9) {
                arr += "$i.$item"
            }
        }
        return arr.toTypedArray()
    }

    /**
     * Lets a rejected hub response travel the same error path as a thrown exception. The message
     * embeds the response's string form.
     */
    class InvalidResponse(private val response: Response) : RuntimeException() {
        override val message: String?
            get() = "Invalid response: $response"
    }
}
