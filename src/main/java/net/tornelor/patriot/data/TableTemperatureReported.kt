/*
 * Names of the temperature column and unique index for reported temperature rows.
 */
package net.tornelor.patriot.data

object TableTemperatureReported {
    val temperature = "temperature"
    val IX_TemperatureReported_Unique = "IX_TemperatureReported_Unique"
}
