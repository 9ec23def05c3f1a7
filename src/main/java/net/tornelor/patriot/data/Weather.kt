/*
 * Links each weather category to the drawable resource id of its icon. UNKNOWN, ATMOSPHERE and
 * OTHER all use the thermometer drawable, so these three look the same on screen.
 */
package net.tornelor.patriot.data

import net.tornelor.patriot.R

enum class Weather(val resId: Int) {
    UNKNOWN(R.drawable.thermometer),
    THUNDERSTORM(R.drawable.weather_lightning_rainy),
    DRIZZLE(R.drawable.weather_fog),
    RAIN(R.drawable.weather_pouring),
    SNOW(R.drawable.weather_snowy),
    ATMOSPHERE(R.drawable.thermometer),
    CLEAR(R.drawable.weather_sunny),
    CLOUDS(R.drawable.weather_cloudy),
    OTHER(R.drawable.thermometer);
}
