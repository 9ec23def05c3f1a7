/*
 * Extension functions reading the hub address and access token from shared preferences.
 */
package net.tornelor.patriot.config

import android.content.SharedPreferences

fun SharedPreferences.hubUrl(): String {
    return getString("hubAddress", "")
}

fun SharedPreferences.hubAccessToken(): String {
    return getString("hubAccessToken", "")
}
