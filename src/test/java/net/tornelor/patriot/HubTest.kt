/*
 * Tests RestfulDeviceRepository against a MockWebServer under the base path /api, and
 * DeviceRepository with in-memory read and write repositories. DeviceRepository takes the hub
 * reader, the storage reader and the storage writer, in that order. It returns the hub's list and
 * saves it, answers from storage when the hub throws, and reports the hub's error when both fail.
 * Every save made during a test collects in saved.
 */
package net.tornelor.patriot

import net.tornelor.patriot.data.Device
import net.tornelor.patriot.data.SetTemperature
import net.tornelor.patriot.repositories.DeviceReadRepository
import net.tornelor.patriot.repositories.DeviceRepository
import net.tornelor.patriot.repositories.DeviceWriteRepository
import net.tornelor.patriot.repositories.RestfulDeviceRepository
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hub's routes, and DeviceRepository's choice between the hub and storage. */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    private val hub = MockWebServer()
    /**
     * The lambda is the address provider, and the lazy delegate builds the repository the first
     * time a test uses it.
     */
    private val rest by lazy { RestfulDeviceRepository { hub.url("/api").toString() } }

    @After
    fun tearDown() = hub.shutdown()

    @Test
    fun readsTheDevicesUnderTheConfiguredAddress() {
        hub.enqueue(hubDevices(livingRoom, bedroom))
        assertEquals(listOf(livingRoom, bedroom), rest.findAll())
        assertEquals("GET /api/devicesAndEvents HTTP/1.1", hub.takeRequest().requestLine)
        // With an empty address, findAll answers an empty list.
        assertEquals(emptyList<Device>(), RestfulDeviceRepository { "" }.findAll())
    }

    @Test
    fun anUnsuccessfulReadFails() {
        hub.enqueue(MockResponse().setResponseCode(503))
        // A 503 from the hub surfaces as an IllegalStateException from findAll.
        assertEquals(IllegalStateException::class.java, runCatching { rest.findAll() }.exceptionOrNull()?.javaClass)
    }

    @Test
    fun aRefusedActionIsAnsweredNotThrown() {
        hub.enqueue(MockResponse().setResponseCode(401))
        // Calling the repository with an action returns a Single. A 401 arrives as an unsuccessful
        // response, not as an error, and the action's first argument becomes the Access-Token
        // header.
        val response = rest(SetTemperature("wrong", "t1", 21.0, 16.0)).toBlocking().value()
        assertFalse(response.isSuccessful)
        val request = hub.takeRequest()
        assertEquals("POST /api/device/t1/action HTTP/1.1", request.requestLine)
        assertEquals("wrong", request.getHeader("Access-Token"))
    }

    /**
     * The lambda decides the answer, so a test can make this reader return devices or throw.
     */
    private fun reading(devices: () -> List<Device>) = object : DeviceReadRepository {
        override fun findAll() = devices()
    }

    private val saved = mutableListOf<Device>()
    private val storage = object : DeviceWriteRepository {
        override fun save(devices: Collection<Device>) {
            saved += devices
        }
    }

    @Test
    fun theHubsDevicesAreSavedAndStorageServesWhenTheHubFails() {
        val stored = reading { listOf(bedroom) }
        assertEquals(listOf(livingRoom), DeviceRepository(reading { listOf(livingRoom) }, stored, storage).findAll().toBlocking().single())
        assertEquals(listOf(livingRoom), saved)
        assertEquals(listOf(bedroom), DeviceRepository(reading { error("hub down") }, stored, storage).findAll().toBlocking().single())
        // Still unchanged: the list that came from storage is not written back.
        assertEquals(listOf(livingRoom), saved)
    }

    @Test
    fun whenBothFailTheHubsErrorIsReported() {
        val repository = DeviceRepository(reading { error("hub down") }, reading { error("no database") }, storage)
        // Only the hub's message comes out; the storage error is dropped.
        assertEquals("hub down", runCatching { repository.findAll().toBlocking().single() }.exceptionOrNull()?.message)
    }

    @Test
    fun aFailedSaveStillAnswersTheHubsDevices() {
        val failing = object : DeviceWriteRepository {
            override fun save(devices: Collection<Device>) = error("disk full")
        }
        // The save error is swallowed, and the hub's list is still returned.
        assertEquals(listOf(livingRoom), DeviceRepository(reading { listOf(livingRoom) }, reading { listOf() }, failing).findAll().toBlocking().single())
    }
}
