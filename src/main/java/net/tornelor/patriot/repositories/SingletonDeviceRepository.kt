package net.tornelor.patriot.repositories

import android.content.Context

object SingletonDeviceRepository {
    private var instance: DeviceRepository? = null

    @JvmStatic @Synchronized fun getInstance(ctx: Context): DeviceRepository {
        if (instance == null)
            // Both storage roles get the same shared repository, so reads see its writes.
            instance = DeviceRepository(
                    readFromHub = getHubRepository(ctx),
                    readFromStorage = ctx.getRepository(),
                    writeToStorage = ctx.getRepository())
        return instance!!
    }
}
