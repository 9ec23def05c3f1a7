/*
 * Read contract for a device's reported temperatures over a number of days.
 */
package net.tornelor.patriot.repositories

import net.tornelor.patriot.data.TemperatureReported

/**
 * Read from repository.
 */
interface TemperaturesReportedReadRepository {
    fun findLastTemperaturesReported(deviceId: String, days: Int): List<TemperatureReported>
}
