@file:JvmName("DeviceRepositoryKt")

package net.tornelor.patriot.repositories

import android.content.Context

/**
 * Returns the shared repository from SingletonDeviceRepository for any Context.
 */
fun Context.getDeviceRepository() : DeviceRepository = SingletonDeviceRepository.getInstance(this)
