/*
 * Extension helpers for views: one shows a throwable in a snackbar, one tints a TextView's
 * compound drawables from a color resource, and one picks a battery icon for a charge percentage.
 */
package net.tornelor.patriot.views

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import net.tornelor.patriot.R

fun View.showError(error: Throwable) {
    val message = error.message
    // If the message is null, the throwable's toString is shown instead; LENGTH_INDEFINITE keeps
    // the snackbar up until it is dismissed.
    val snackBar = Snackbar.make(this, message ?: "$error", Snackbar.LENGTH_INDEFINITE)
            .setAction("Action", null)
    // A snackbar has one action button, so this replaces the "Action" set above with a Dismiss
    // button.
    snackBar.setAction("Dismiss", {
        snackBar.dismiss()
    })
    snackBar.show()
}

fun TextView.setDrawableColor(color: Int) {
    // Null drawable slots are skipped. The color is a resource id resolved through ContextCompat,
    // and SRC_IN keeps each icon's shape but swaps in that color.
    compoundDrawablesRelative.filterNotNull().forEach {
        it.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN)
    }

}

fun View.resolveBatteryDrawable(percentage: Int): Drawable {
    // Each range maps to the icon named by its lower step, e.g. 25 gives the 20 icon and 100 gives
    // full; negative values or values above 100 fall to the unknown icon.
    return when {
        percentage in 0..19 -> context.getDrawable(R.drawable.ic_battery_alert_black_24dp)
        percentage in 20..29 -> context.getDrawable(R.drawable.ic_battery_20_black_24dp)
        percentage in 30..49 -> context.getDrawable(R.drawable.ic_battery_30_black_24dp)
        percentage in 50..59 -> context.getDrawable(R.drawable.ic_battery_50_black_24dp)
        percentage in 60..79 -> context.getDrawable(R.drawable.ic_battery_60_black_24dp)
        percentage in 80..89 -> context.getDrawable(R.drawable.ic_battery_80_black_24dp)
        percentage in 90..99 -> context.getDrawable(R.drawable.ic_battery_90_black_24dp)
        percentage == 100 -> context.getDrawable(R.drawable.ic_battery_full_black_24dp)
        else -> context.getDrawable(R.drawable.ic_battery_unknown_black_24dp)
    }
}
