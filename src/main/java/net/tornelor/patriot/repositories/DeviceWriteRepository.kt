package net.tornelor.patriot.repositories

import net.tornelor.patriot.data.Device

/**
 * Write side of device storage; it saves a whole collection at once.
 */
interface DeviceWriteRepository {
    fun save(devices: Collection<Device>)
}
