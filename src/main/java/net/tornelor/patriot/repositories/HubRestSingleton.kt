package net.tornelor.patriot.repositories

import android.content.Context
import android.preference.PreferenceManager
import kotlin.jvm.JvmStatic
import net.tornelor.patriot.config.hubUrl

/**
 * Lazily creates one RestfulDeviceRepository and hands it out. Synchronization makes concurrent
 * first calls build only one.
 */
object HubRestSingleton {

    val TAG = "REST"

    @JvmStatic
    @Synchronized
    fun getInstance(ctx: Context): RestfulDeviceRepository {
        if (!HubRestSingleton::instance.isInitialized) {
            // The hub URL is read through a lambda, not here. Only the first caller's context is
            // captured, and later contexts are ignored.
            instance = RestfulDeviceRepository {
                PreferenceManager.getDefaultSharedPreferences(ctx).hubUrl()
            }
        }
        return instance
    }

    private lateinit var instance: RestfulDeviceRepository
}
