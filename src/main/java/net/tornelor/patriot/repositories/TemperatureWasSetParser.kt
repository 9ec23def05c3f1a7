package net.tornelor.patriot.repositories

import net.tornelor.patriot.data.TemperatureWasSet
import org.jetbrains.anko.db.RowParser

/**
 * Columns must be device id, timestamp, home temperature, away temperature; a null or mistyped
 * value throws ClassCastException.
 */
internal object TemperatureWasSetParser : RowParser<TemperatureWasSet> {
    override fun parseRow(columns: Array<Any?>): TemperatureWasSet {
        val deviceId = columns[0] as String
        val timestamp = columns[1] as Long
        val temperatureHome = columns[2] as Double
        val temperatureAway = columns[3] as Double
        return TemperatureWasSet(deviceId, timestamp, temperatureHome, temperatureAway)
    }
}
