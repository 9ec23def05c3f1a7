/*
 * Converts between epoch seconds, ISO date-time text and relative "ago" text. Timestamps are epoch
 * seconds throughout, but toPrettyString takes milliseconds, so fromNowToPrettyString converts
 * both ends to millis before subtracting. Formatting uses the system default zone, and parsing
 * needs text that carries an offset.
 */
@file:JvmName("DatesKt")

package net.tornelor.patriot.mappers

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.temporal.ChronoUnit

/**
 * Unit lengths in millis, largest first, so the first-fit search picks the biggest unit. A month
 * counts as 30 days and a year as 365.
 */
private val times = listOf(
        java.util.concurrent.TimeUnit.DAYS.toMillis(365),
        java.util.concurrent.TimeUnit.DAYS.toMillis(30),
        java.util.concurrent.TimeUnit.DAYS.toMillis(7),
        java.util.concurrent.TimeUnit.DAYS.toMillis(1),
        java.util.concurrent.TimeUnit.HOURS.toMillis(1),
        java.util.concurrent.TimeUnit.MINUTES.toMillis(1),
        java.util.concurrent.TimeUnit.SECONDS.toMillis(1))

/**
 * Index-aligned with times.
 */
private val timesString = listOf("year", "month", "week", "day", "hour", "minute", "second")

fun Long.toLocalDateTimeString(): String {
    return LocalDateTime.ofInstant(Instant.ofEpochSecond(this), ZoneId.systemDefault()).toString()
}

fun Long.toOffsetDateTimeString(): String {
    return OffsetDateTime.ofInstant(Instant.ofEpochSecond(this), ZoneOffset.systemDefault()).toString()
}

fun String.toUnixTimestamp(): Long {
    // Any fraction of a second is dropped by epochSecond.
    return OffsetDateTime.parse(this)
            .toInstant()
            .epochSecond
}

fun Long.fromNowToPrettyString(): String {
    val duration: Long = Instant.now().toEpochMilli() - Instant.ofEpochSecond(this).toEpochMilli()
    return duration.toPrettyString()
}

fun minusDaysFromNowInUnix(days: Long): Long {
    return Instant.now().minus(days, ChronoUnit.DAYS).epochSecond
}

// Formats a duration in millis using the largest unit that fits at least once
fun Long.toPrettyString(): String {
    // For 90,000,000 ms the units give 0, 0, 0, 1, 25, …, so ix is 3 and the result is "1 day
    // ago".
    val mapped = times.map { this / it }
    val ix = mapped.indexOfFirst { it > 0 }

    // Durations under one second give "now", and so do negative ones from future timestamps.
    return if (ix < 0) "now"
    else {
        val s = if (mapped[ix] != 1L) "s" else ""
        "${mapped[ix]} ${timesString[ix]}$s ago"
    }
}
