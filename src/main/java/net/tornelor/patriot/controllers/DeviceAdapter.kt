/*
 * Binds a list of thermostat devices to list rows, each showing the name, latest temperature, its
 * age, battery level, switch icon and a small temperature history chart. updateDevices replaces
 * the thermostat list that getCount and getView read by position, so the row count comes from that
 * list and not from the adapter's own items. For each row, getView reuses or inflates the layout
 * and fills the text from the device's events. It then starts an asynchronous repository query and
 * keeps its subscription in the chart's tag, so a later rebinding of the same row can cancel it.
 * Tapping the row or its button opens the details activity, with the device passed as JSON.
 */
package net.tornelor.patriot.controllers

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView

import com.beust.klaxon.JsonObject
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import com.transitionseverywhere.ChangeText
import com.transitionseverywhere.TransitionManager

import net.tornelor.patriot.R
import net.tornelor.patriot.activities.DeviceDetailsActivity
import net.tornelor.patriot.data.BatteryLevelReported
import net.tornelor.patriot.data.Device
import net.tornelor.patriot.data.Fields
import net.tornelor.patriot.data.GenericWirelessThermostat
import net.tornelor.patriot.data.SwitchState
import net.tornelor.patriot.data.TemperatureReported
import net.tornelor.patriot.fragments.ThermostatHistoryFragment
import net.tornelor.patriot.mappers.deviceToJson
import net.tornelor.patriot.mappers.fromNowToPrettyString
import net.tornelor.patriot.repositories.getRepository
import net.tornelor.patriot.views.resolveBatteryDrawable
import net.tornelor.patriot.views.setDrawableColor

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.subscribeBy
import rx.schedulers.Schedulers

class DeviceAdapter(private val context: Activity) : ArrayAdapter<JsonObject>(context, R.layout.listitem_devices) {

    private val resources = context.resources
    /**
     * Holds only thermostats, and updateDevices replaces the whole list rather than editing it in
     * place.
     */
    private var devices: List<GenericWirelessThermostat> = ArrayList()

    override fun getCount(): Int {
        return devices.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view = getView(convertView)
        val device = devices[position]
        val defaultText = resources.getString(R.string.NA)

        // Animates text changes with a fade-out and then a fade-in when a recycled row is rebound
        // to new values.
        TransitionManager.beginDelayedTransition(view as ViewGroup, ChangeText().setChangeBehavior(ChangeText.CHANGE_BEHAVIOR_OUT_IN))

        view.findViewById<TextView>(R.id.device_title).text = device.name

        // Events are keyed by their class, so a missing entry yields null and both the temperature
        // and its age then fall back to the NA string.
        val temperatureEvent = device.events[TemperatureReported::class] as TemperatureReported?
        view.findViewById<TextView>(R.id.device_content).text = if (temperatureEvent != null) resources.getString(R.string.displayTemperature, temperatureEvent.temperature) else defaultText

        view.findViewById<TextView>(R.id.device_updatedOn).text = if (temperatureEvent != null) temperatureEvent.updatedOn.fromNowToPrettyString() else defaultText

        val batteryEvent = device.events[BatteryLevelReported::class] as BatteryLevelReported?
        if (batteryEvent != null) {
            view.findViewById<TextView>(R.id.device_battery).text = resources.getString(R.string.displayBatteryLevel, batteryEvent.levelPercentage)
            view.findViewById<TextView>(R.id.device_battery).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, view.resolveBatteryDrawable(batteryEvent.levelPercentage), null)
        } else {
            view.findViewById<TextView>(R.id.device_battery).text = defaultText
            view.findViewById<TextView>(R.id.device_battery).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, view.resolveBatteryDrawable(-1), null)
        }

        // Only the two known states touch the icon, so any other state leaves whatever drawable
        // the recycled row already had.
        when (device.genericSwitch.state) {
            SwitchState.SWITCH_ON -> {
                view.findViewById<TextView>(R.id.device_title).setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, null, context.getDrawable(R.drawable.waves2), null
                )
                // The tint is applied after the drawable is set, so it acts on the new icon.
                view.findViewById<TextView>(R.id.device_title).setDrawableColor(R.color.colorDarkGrey)
            }
            SwitchState.SWITCH_OFF -> {
                view.findViewById<TextView>(R.id.device_title).setCompoundDrawables(null, null, null, null)
            }
            else -> {}
        }

        val lineChart = view.findViewById<LineChart>(R.id.device_temperature_history_line)
        // A recycled row drops the line of the device it showed before, and its pending request.
        lineChart.clear()
        (lineChart.tag as? Subscription)?.unsubscribe()
        // Blank no-data text keeps a row visually empty when it has no history or its query is
        // still pending.
        lineChart.setNoDataText("")
        lineChart.setHardwareAccelerationEnabled(true)
        lineChart.description.isEnabled = false
        lineChart.description.text = ""
        lineChart.legend.isEnabled = false;
        lineChart.animateX(3000)

        lineChart.isDragEnabled = false
        lineChart.setAutoScaleMinMaxEnabled(false)
        lineChart.isHighlightPerTapEnabled = false

        lineChart.axisLeft.isEnabled = false
        lineChart.axisLeft.setDrawGridLines(false)
        lineChart.axisLeft.setDrawZeroLine(false)
        lineChart.axisLeft.spaceBottom = 0f
        lineChart.axisLeft.spaceTop = 0f

        lineChart.axisRight.isEnabled = false
        lineChart.axisRight.spaceTop = 0f
        lineChart.axisRight.spaceBottom = 0f
        lineChart.axisRight.setDrawGridLines(false)
        lineChart.axisRight.setDrawZeroLine(false)

        lineChart.setMinOffset(1f)

        lineChart.setDrawBorders(false)
        lineChart.setDrawMarkers(false)
        lineChart.setDrawGridBackground(false)

        lineChart.setScaleEnabled(false);
        lineChart.setTouchEnabled(false);
        lineChart.setPinchZoom(false);

        lineChart.xAxis.setDrawGridLines(false)
        lineChart.xAxis.setDrawLabels(false)
        lineChart.xAxis.setDrawLimitLinesBehindData(false)
        lineChart.xAxis.setDrawAxisLine(false);
        lineChart.xAxis.spaceMax = 0f
        lineChart.xAxis.spaceMin = 0f

        // The subscription is stored as the tag so the next bind of this row can cancel it; it is
        // null when the context or repository is missing. take(1) handles only the first emitted
        // data set, and the filter drops an empty one, which leaves the chart blank. The work runs
        // on the computation scheduler, but results are delivered on the main thread because the
        // chart is a view.
        lineChart.tag = lineChart.context?.getRepository()?.observeTemperatureData(device.id, 3)?.subscribeOn(Schedulers.computation())
                ?.take(1)
                ?.filter { it.entryCount > 0 }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeBy(onNext = { lineDataSet: LineDataSet ->
                    Log.i(ThermostatHistoryFragment.TAG, "Got ${lineDataSet.entryCount} lines")
                    lineDataSet.setDrawValues(false)
                    lineDataSet.setDrawFilled(true)
                    lineChart.data = LineData(lineDataSet)
                    lineChart.lineData.setValueFormatter(object : IValueFormatter {
                        override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {
                            // Rounds to one decimal place in the default locale, for example 21.46
                            // becomes "21.5".
                            return "%.1f".format(value)
                        }
                    })
                    lineChart.notifyDataSetChanged()

                }, onError = {
                    Log.e(ThermostatHistoryFragment.TAG, it.message, it)
                }, onCompleted = {
                    Log.i(ThermostatHistoryFragment.TAG, "Temperature history data loaded successfully")
                })

        // The row and its button both open the same details screen for the device bound at this
        // position.
        view.setOnClickListener {
            showDetailsActivity(device)
        }

        view.findViewById<Button>(R.id.btnNextDeviceDetails).setOnClickListener {
            showDetailsActivity(device)
        }

        return view
    }

    /**
     * Sends the id and the whole device serialized to compact JSON, so the details screen starts
     * from the listed data.
     */
    private fun showDetailsActivity(device: GenericWirelessThermostat) {
        val intent = Intent(context, DeviceDetailsActivity::class.java)
        intent.putExtra(Fields.deviceId, device.id)
        intent.putExtra(Fields.device, deviceToJson(device).toJsonString(false))
        context.startActivity(intent)
        // The transition override must follow startActivity for it to apply to that launch.
        context.overridePendingTransition(R.anim.enter, R.anim.exit)
    }


    private fun getView(convertView: View?): View {
        // Inflates with no parent so the row is not attached, and reuses convertView as it is,
        // which assumes it came from this same layout.
        return convertView ?: context.layoutInflater.inflate(R.layout.listitem_devices, null)
    }

    /**
     * Synchronized so concurrent updates do not interleave; non-thermostat devices are dropped, so
     * positions refer to the filtered list.
     */
    @Synchronized fun updateDevices(devices: List<Device>) {
        this.devices = devices.filterIsInstance<GenericWirelessThermostat>()
    }

}
