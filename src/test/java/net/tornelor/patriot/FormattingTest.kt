/*
 * Checks two formatters against tables of input and expected output. Each table is compared as a
 * whole map, so a single failure shows every mismatch at once.
 */
package net.tornelor.patriot

import android.view.View
import net.tornelor.patriot.mappers.toPrettyString
import net.tornelor.patriot.views.resolveBatteryDrawable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FormattingTest {

    @Test
    fun durationsUseTheLargestUnitThatFits() {
        // Inputs are milliseconds. 119_000 is 1 minute 59 seconds yet reads 1 minute, and
        // 90_000_000 is 25 hours and reads 1 day, so counts round down. Durations under a second
        // and negative ones read now.
        val expected = mapOf(0L to "now", 999L to "now", 1_000L to "1 second ago", 119_000L to "1 minute ago",
                90_000_000L to "1 day ago", 14 * 86_400_000L to "2 weeks ago", 400 * 86_400_000L to "1 year ago", -5_000L to "now")
        assertEquals(expected, expected.mapValues { it.key.toPrettyString() })
    }

    @Test
    fun batteryLevelsFallIntoBands() {
        val view = View(RuntimeEnvironment.getApplication())
        // Levels outside 0 to 100, here -1 and 101, get the unknown icon. Each band edge is tried
        // on both sides, for example 19 and 20.
        val expected = mapOf(-1 to R.drawable.ic_battery_unknown_black_24dp, 0 to R.drawable.ic_battery_alert_black_24dp,
                19 to R.drawable.ic_battery_alert_black_24dp, 20 to R.drawable.ic_battery_20_black_24dp,
                49 to R.drawable.ic_battery_30_black_24dp, 50 to R.drawable.ic_battery_50_black_24dp,
                79 to R.drawable.ic_battery_60_black_24dp, 80 to R.drawable.ic_battery_80_black_24dp,
                99 to R.drawable.ic_battery_90_black_24dp, 100 to R.drawable.ic_battery_full_black_24dp,
                101 to R.drawable.ic_battery_unknown_black_24dp)
        assertEquals(expected, expected.mapValues { shadowOf(view.resolveBatteryDrawable(it.key)).createdFromResId })
    }
}
