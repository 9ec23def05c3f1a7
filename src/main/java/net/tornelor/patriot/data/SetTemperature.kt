/*
 * An action that carries separate home and away target temperatures, along with the token and
 * device id that Action takes.
 */
package net.tornelor.patriot.data

data class SetTemperature(
    override val accessToken: String,
    override val deviceId: String,
    val temperatureHome: Double,
    val temperatureAway: Double
) : Action(accessToken, deviceId)
