/*
 * Lets any Context get the repository from HubRestSingleton through its application context.
 */
@file:JvmName("RestfulDeviceRepositoryKt")

package net.tornelor.patriot.repositories

import android.content.Context

fun Context.getHubRepository(): RestfulDeviceRepository =
        HubRestSingleton.getInstance(applicationContext)
