/*
 * Column and unique index names for rows of set temperatures.
 */
package net.tornelor.patriot.data

object TableTemperatureWasSet {
    /**
     * The home value keeps the plain column name temperature, not temperatureHome.
     */
    val temperatureHome = "temperature"
    val temperatureAway = "temperatureAway"
    val IX_TemperatureWasSet_Unique = "IX_TemperatureWasSet_Unique"
}
