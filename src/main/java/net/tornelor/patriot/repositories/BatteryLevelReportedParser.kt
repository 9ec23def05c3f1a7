package net.tornelor.patriot.repositories

import net.tornelor.patriot.data.BatteryLevelReported
import org.jetbrains.anko.db.RowParser

/**
 * Builds a BatteryLevelReported from a row: column 0 as String, column 1 as Long, and column 2
 * through asInt, which becomes -1 when that gives null.
 */
object BatteryLevelReportedParser : RowParser<BatteryLevelReported> {
    override fun parseRow(columns: Array<Any?>) = BatteryLevelReported(
            columns[0] as String,
            columns[1] as Long,
            columns[2].asInt() ?: -1
    )
}
