package net.tornelor.patriot.repositories

import net.tornelor.patriot.data.Device
import rx.Single

/**
 * Read side of device storage; findOne is derived from findAll.
 */
interface DeviceReadRepository {

    fun findAll(): List<Device>

    fun findOne(deviceId: String): Single<Device> {
        return Single.fromCallable {
            // first throws when no id matches, and the Single emits that as an error.
            findAll().first { it.id == deviceId }
        }
    }

}
