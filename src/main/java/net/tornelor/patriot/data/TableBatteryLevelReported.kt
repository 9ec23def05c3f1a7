/*
 * Names of the value column and the unique index used for battery level rows.
 */
package net.tornelor.patriot.data

object TableBatteryLevelReported {
    val levelPercentage = "levelPercentage"
    val IX_BatteryLevelReported_Unique = "IX_BatteryLevelReported_Unique"
}
