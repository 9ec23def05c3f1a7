/*
 * Builds one shared DeviceRepository on first request, passing the hub repository as main reader
 * and the SQLite repository as both fallback reader and writer.
 */
package net.tornelor.patriot.repositories

import android.content.Context

object SingletonDeviceRepository {
    private var instance: DeviceRepository? = null

    @JvmStatic @Synchronized fun getInstance(ctx: Context): DeviceRepository {
        if (instance == null)
            instance = DeviceRepository(
                    mainReadRepository = ctx.getHubRepository(),
                    fallbackReadRepository = ctx.getRepository(),
                    writeRepository = ctx.getRepository())
        return instance!!
    }
}
