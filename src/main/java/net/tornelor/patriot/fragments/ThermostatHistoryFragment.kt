/*
 * Shows a thermostat's temperature history as a line chart. onCreateView inflates the layout,
 * rebuilds the device from the JSON string that newInstance stored in the arguments, and
 * configures the chart's axes, touch handling and marker. It then subscribes to the repository's
 * temperature stream: work runs on the computation scheduler, results arrive on the main thread,
 * and only the first emission is used. Errors are shown through the chart's no-data text. Create
 * the fragment with newInstance so the device argument is present.
 */
package net.tornelor.patriot.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter

import net.tornelor.patriot.R
import net.tornelor.patriot.activities.genericWirelessThermostat
import net.tornelor.patriot.data.Fields
import net.tornelor.patriot.layouts.CustomMarkerView
import net.tornelor.patriot.repositories.getRepository

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.subscribeBy
import rx.schedulers.Schedulers

class ThermostatHistoryFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView: View = inflater.inflate(R.layout.fragment_temp_history, container, false)
        // The lambda reads the JSON string stored under Fields.device; if the fragment was built
        // without newInstance, the lambda gets null.
        val device = genericWirelessThermostat { arguments?.getString(Fields.device) }

        val chart = rootView.findViewById<LineChart>(R.id.temperature_history_line)
        chart.setHardwareAccelerationEnabled(true)
        chart.description.text = ""
        chart.animateX(3000)
        chart.setNoDataText(getString(R.string.no_history_data))
        chart.setScaleEnabled(true)
        chart.xAxis.granularity = 1f
        chart.xAxis.isEnabled = false
        chart.setDragEnabled(true)

        /* Interaction */
        chart.setTouchEnabled(true)
        chart.setPinchZoom(true)
        chart.setHighlightPerTapEnabled(true)

        //create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        val mv = CustomMarkerView(context!!, R.layout.marker_view)

        // set the marker to the chart
        chart.marker = mv

        chart.axisLeft.isEnabled = false

        // Axis values are taken as epoch milliseconds and shown in UTC, not the device's zone; for
        // example, 0f formats as "Jan 01 00:00:00" in an English locale.
        chart.xAxis.valueFormatter = IAxisValueFormatter {
            value, _ ->
            "" + LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(value.toLong()),
                    ZoneOffset.UTC)
                    .format(dateTimeFormat)
        }

        // take(1) runs before filter, so only the first emission is ever considered. If that
        // emission has no entries, nothing is drawn and the no-data text stays. If getRepository
        // yields null, no subscription is made.
        context?.getRepository()
                ?.observeTemperatureData(device.id, 7)
                ?.subscribeOn(Schedulers.computation())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.take(1)
                ?.filter { it.entryCount > 0 }
                ?.subscribeBy(
                        onNext = {
                            Log.i(TAG, "Got ${it.entryCount} lines")
                            chart.data = LineData(it)
                            chart.lineData.setValueFormatter(IValueFormatter { value, _, _, _ -> String.format("%.1f", value) })
                            chart.notifyDataSetChanged()
                        },
                        onError = {
                            Log.e(TAG, it.message, it)
                            chart.setNoDataText(it.message)
                            chart.notifyDataSetChanged()
                        },
                        onCompleted = { Log.i(TAG, "Temperature history data loaded successfully") })

        return rootView
    }

    companion object {

        /**
         * Readable from anywhere, but assignable only inside this class.
         */
        var TAG = "TempHistory"
            private set

        val dateTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM dd HH:mm:ss")

        /**
         * Stores the raw device JSON under Fields.device, which onCreateView reads back to
         * identify the thermostat.
         */
        fun newInstance(deviceJson: String): ThermostatHistoryFragment = ThermostatHistoryFragment().apply {
            arguments = Bundle().apply {
                putString(Fields.device, deviceJson)
            }
        }
    }
}
