/*
 * Maps a row of device id, timestamp and temperature, in that order, to TemperatureReported; a
 * null or differently typed column throws a cast exception.
 */
package net.tornelor.patriot.repositories

import net.tornelor.patriot.data.TemperatureReported
import org.jetbrains.anko.db.RowParser

internal object TemperatureReportedParser : RowParser<TemperatureReported> {
    override fun parseRow(columns: Array<Any?>): TemperatureReported {
        val deviceId = columns[0] as String
        val timestamp = columns[1] as Long
        val temp = columns[2] as Double
        return TemperatureReported(deviceId, timestamp, temp)
    }
}
