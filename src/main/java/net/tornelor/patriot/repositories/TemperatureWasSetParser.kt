package net.tornelor.patriot.repositories

import net.tornelor.patriot.data.TemperatureWasSet
import org.jetbrains.anko.db.RowParser

/**
 * Columns must be device id, timestamp, temperature, set temperature; a null or mistyped value
 * throws ClassCastException.
 */
internal object TemperatureWasSetParser : RowParser<TemperatureWasSet> {
    override fun parseRow(columns: Array<Any?>): TemperatureWasSet {
        val deviceId = columns[0] as String
        val timestamp = columns[1] as Long
        val temp = columns[2] as Double
        val setTemp = columns[3] as Double
        return TemperatureWasSet(deviceId, timestamp, temp, setTemp)
    }
}
