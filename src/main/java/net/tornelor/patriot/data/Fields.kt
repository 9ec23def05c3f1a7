/*
 * Keeps field-name strings in one object so every caller spells each key identically.
 */
package net.tornelor.patriot.data

object Fields {
    /**
     * These are plain vals, not const, so each read goes through a getter on the Fields instance
     * rather than being inlined.
     */
    val id = "id"
    val deviceId = "deviceId"
    val deviceType = "deviceType"
    val name = "name"
    val updatedOn = "updatedOn"
    val levelPercentage = "levelPercentage"
    val eventName = "eventName"
    val topic = "topic"
    val genericSwitch = "genericSwitch"
    val devices = "devices"
    val device = "device"
    val events = "events"
    val accessToken = "accessToken"
    val temperature = "temperature"
    val weather = "weather"
    val temperatureHome = "temperatureHome"
    val temperatureAway = "temperatureAway"
    val routerHost = "routerHost"
    val state = "state"
}
