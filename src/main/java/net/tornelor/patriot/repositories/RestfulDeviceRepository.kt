/*
 * Fetches a device list from an HTTP server and posts device actions to it as JSON. Every use of
 * address reads addressFunc again and normalizes the result, so routes append after exactly one
 * trailing slash. findAll does a blocking GET whose devices array is mapped through jsonToDevice,
 * while invoke posts inside an rx Single. Both share one lazily built OkHttp client with 5-second
 * timeouts.
 */
package net.tornelor.patriot.repositories

import android.util.Log

import com.beust.klaxon.JsonObject

import java.util.concurrent.TimeUnit

import net.tornelor.patriot.data.Action
import net.tornelor.patriot.data.Device
import net.tornelor.patriot.data.Fields
import net.tornelor.patriot.mappers.actionToJsonObject
import net.tornelor.patriot.mappers.jsonToDevice
import net.tornelor.patriot.mappers.parser

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import rx.Single

class RestfulDeviceRepository(private val addressFunc: () -> String) : DeviceReadRepository {
    private val mediaTypeJson: MediaType? = MediaType.parse("application/json")
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
    }

    private val address: String
        get() = fixRoot(addressFunc())

    override fun findAll(): List<Device> {
        // An unset address yields an empty list without any network call.
        if (address.isEmpty()) return listOf()
        val response = address
                .let { getResponse(it + DEVICES_AND_EVENTS_ROUTE) }
        // The response is closed before throwing because its body is never read on this path.
        if (!response.isSuccessful) {
            Log.e(RestfulDeviceRepository::class.java.simpleName, "Invalid response: $response")
            response.close()
            throw IllegalStateException("Invalid response: $response")
        }
        // The top-level JSON must be an object or the cast throws; a missing devices array gives
        // an empty list, and entries for which jsonToDevice returns null are dropped.
        return response.body().use { body -> parser.parse(body.byteStream())
                as JsonObject
        }.run {
            array<JsonObject>(Fields.devices)
        }?.mapNotNull(::jsonToDevice) ?: listOf()
    }

    operator fun invoke(action: Action): Single<Response> = Single.fromCallable {
        val json = actionToJsonObject(action)
                .toJsonString(prettyPrint = true)
        "${address}device/${action.deviceId}/action"
                .let { url ->
                    Request.Builder().url(url)
                            .post(RequestBody.create(mediaTypeJson, json))
                            .addHeader("Access-Token", action.accessToken)
                            .addHeader("Content-type", mediaTypeJson.toString())
                            .build()
                            .also { Log.i(TAG, "Executing HTTP request: $it") }
                }
                .let { request ->  httpClient.newCall(request).execute()
                        .also { response ->
                            if (!response.isSuccessful) {
                                Log.e(TAG,
                                        "$request was not successful: $response")
                            } else {
                                Log.i(TAG,
                                        "HTTP request executed successfully: $request. " +
                                                "Response: $response")
                            }
                        } }
    }

    private fun getResponse(path: String) = path
            .let { Request.Builder().url(it).get()
                    .addHeader("Content-type", mediaTypeJson.toString())
                    .build() }
            .let {
                // execute blocks the calling thread until a response arrives or a timeout fires.
                httpClient.newCall(it).execute()
            }

    private fun fixRoot(address: String): String =
        if (address.isEmpty()) address
        else address.trimEnd('/') + '/'


    companion object {
        val TAG = "RestRepo"
        val DEVICES_AND_EVENTS_ROUTE = "devicesAndEvents"
    }
}
