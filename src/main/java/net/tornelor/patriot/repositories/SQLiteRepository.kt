/*
 * Stores thermostat devices and their events in SQLite through Anko helpers, and rebuilds devices
 * with their newest events for the app. findAll reads raw device rows, toDevice keeps only
 * GenericWirelessThermostat rows, toSwitch parses the JSON column that save wrote, and toEventMap
 * gathers the latest reading of each kind. save writes a device row only once, then appends every
 * event to the table named by the event inside a single transaction. observeTemperatureData reads
 * the recent temperature history and turns it into one chart line.
 */
package net.tornelor.patriot.repositories

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.beust.klaxon.JsonObject
import com.beust.klaxon.json
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet

import kotlin.sequences.sequence
import kotlin.reflect.KClass

import net.tornelor.patriot.data.BatteryLevelReported
import net.tornelor.patriot.data.Device
import net.tornelor.patriot.data.DeviceIsAwake
import net.tornelor.patriot.data.DeviceSleeping
import net.tornelor.patriot.data.Devices
import net.tornelor.patriot.data.Event
import net.tornelor.patriot.data.Fields
import net.tornelor.patriot.data.GenericWirelessThermostat
import net.tornelor.patriot.data.MqttSwitch
import net.tornelor.patriot.data.SonoffHttpSwitch
import net.tornelor.patriot.data.Switch
import net.tornelor.patriot.data.TableBatteryLevelReported
import net.tornelor.patriot.data.TableDevices
import net.tornelor.patriot.data.TableTemperatureReported
import net.tornelor.patriot.data.TableTemperatureWasSet
import net.tornelor.patriot.data.Tables
import net.tornelor.patriot.data.TemperatureReported
import net.tornelor.patriot.data.TemperatureWasSet
import net.tornelor.patriot.mappers.deviceId
import net.tornelor.patriot.mappers.deviceType
import net.tornelor.patriot.mappers.minusDaysFromNowInUnix
import net.tornelor.patriot.mappers.name
import net.tornelor.patriot.mappers.parser
import net.tornelor.patriot.mappers.stringOrThrow
import net.tornelor.patriot.mappers.switchState

import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.transaction

import rx.Observable

/**
 * Every database method runs inside db.use and hands the open SQLiteDatabase on to its helpers, so
 * the helpers never open a connection themselves.
 */
class SQLiteRepository(private val db: SQLite) : DeviceReadRepository, DeviceWriteRepository, TemperaturesReportedReadRepository {

    /**
     * Holds one devices row exactly as read; data holds the switch JSON produced by save.
     */
    data class SqlDevice(val id: String, val name: String, val deviceType: String, val data: String)

    // Keeps only the readings where the temperature changes, plus the latest reading
    fun observeTemperatureData(deviceId: String, lastDays: Int): Observable<LineDataSet> =
            Observable.fromCallable {
                /**
                 * Readings arrive sorted by updatedOn, oldest first, which the pairing below
                 * relies on.
                 */
                val values = findLastTemperaturesReported(deviceId, lastDays)
                /**
                 * For temperatures 20, 20, 21, 21 the pairs are (20,20), (20,21) and (21,21), and
                 * only the second 20 is kept, so each kept point is the last reading before a
                 * change.
                 */
                val mappedValues = values
                        .asSequence()
                        .zipWithNext()
                        .filter {
                            it.first.temperature != it.second.temperature
                        }
                        .map {it.first}
                        .toMutableList()
                /**
                 * The newest reading is never the first of a pair, so it is added here. With a
                 * single reading there are no pairs, and that reading becomes the only point. An
                 * empty history gives an empty line.
                 */
                if (values.isNotEmpty() && values.last() != mappedValues.lastOrNull()) {
                    mappedValues.add(values.last())
                }

                mappedValues
                        .map {
                            // The x value is updatedOn in whatever unit is stored, the same unit
                            // used for the cutoff in findLastTemperaturesReported.
                            Entry(it.updatedOn.toFloat(), it.temperature.toFloat())
                        }
            }
            .map {
                LineDataSet(it, "Temperature")
            }

    override fun findAll(): List<Device> {
        return db.use {
            // Columns are read by position in the SELECT order. A NULL or non-text value fails the
            // String cast. Rows whose type toDevice rejects are dropped.
            listQuery("SELECT d.${Fields.id}, d.${Fields.name}, d.${Fields.deviceType}, d.${TableDevices.data} FROM ${Tables.devices} d",
                    { row ->
                        SqlDevice(id = row[0] as String, name = row[1] as String, deviceType = row[2] as String, data = row[3] as String)
                    })
                    .mapNotNull { toDevice(it, this@use) }
                    .toList()
        }
    }

    override fun findLastTemperaturesReported(deviceId: String, days: Int): List<TemperatureReported> {
        return db.use {
            // ORDER BY 1 sorts on updatedOn, ascending. The cutoff is bound as a string and
            // compared strictly, so a reading exactly at the cutoff is excluded.
            val sql = "SELECT ${Fields.updatedOn}, ${TableTemperatureReported.temperature}  FROM ${Tables.temperatureReported}  WHERE (${Fields.deviceId} = ?)  AND (${Fields.updatedOn} > ?)  ORDER BY 1 "
            Log.i(SQLiteSingleton.TAG, sql)
            listQuery(sql, { row ->
                TemperatureReported(deviceId = deviceId, updatedOn = row[0] as Long, temperature = row[1] as Double)
            }, deviceId, minusDaysFromNowInUnix(days.toLong()).toString())
                    .toList()
        }
    }

    /**
     * A device row is written only when the id is new and the device is a
     * GenericWirelessThermostat. Its events are inserted on every call, whether or not the device
     * already existed.
     */
    override fun save(devices: Collection<Device>): Unit {
        // Each switch subtype writes deviceType so toSwitch can choose its parser. Only MqttSwitch
        // writes a topic.
        val switchToJson = { s: Switch -> json {
            when(s) {
                is SonoffHttpSwitch -> obj(Fields.deviceId to s.id, Fields.name to s.name, Fields.deviceType to s.deviceType)
                is MqttSwitch -> obj(Fields.deviceId to s.id, Fields.name to s.name, Fields.topic to s.topic, Fields.deviceType to s.deviceType)
            }
        }
        }
        db.use {
            transaction {
                devices.forEach { device ->
                    if (!deviceExists(device.id)) {
                        if (device is GenericWirelessThermostat) {
                            // Stores pretty-printed JSON in the data column, which toSwitch parses
                            // back.
                            insert(Tables.devices, Fields.id to device.id, Fields.name to device.name, Fields.deviceType to device.deviceType, TableDevices.data to json { switchToJson(device.genericSwitch) }.toJsonString(true))
                        }
                    }
                    // A failing insert stops the remaining events of this device only. Because the
                    // error is caught inside the transaction block, rows already inserted are kept
                    // and later devices are still processed.
                    try {
                        // Each event goes into the table named by event.name, with columns chosen
                        // by its concrete type.
                        device.events.values.forEach { event ->
                            val insertedId = when (event) {
                                is TemperatureReported -> insert(event.name, Fields.deviceId to event.deviceId, Fields.updatedOn to event.updatedOn, TableTemperatureReported.temperature to event.temperature)
                                is TemperatureWasSet -> insert(event.name, Fields.deviceId to event.deviceId, Fields.updatedOn to event.updatedOn, TableTemperatureWasSet.temperatureHome to event.temperatureHome, TableTemperatureWasSet.temperatureAway to event.temperatureAway)
                                is BatteryLevelReported -> insert(event.name, Fields.deviceId to event.deviceId, Fields.updatedOn to event.updatedOn, TableBatteryLevelReported.levelPercentage to event.levelPercentage)
                                is DeviceSleeping -> insert(event.name, Fields.deviceId to event.deviceId, Fields.updatedOn to event.updatedOn)
                                is DeviceIsAwake -> insert(event.name, Fields.deviceId to event.deviceId, Fields.updatedOn to event.updatedOn)
                            }
                            // Android's insert returns the new row id, or -1 when the row could
                            // not be inserted.
                            Log.i(SQLiteRepository::class.java.simpleName, "Row $insertedId was inserted")
                        }
                    } catch(e: Throwable) {
                        Log.e(SQLiteRepository::class.java.simpleName, "Got error when inserting events: ${e.message}", e)
                    }
                }
            }
        }
    }

    /**
     * Matches the stored deviceType against the class simple name. Any other type yields null.
     * Events are loaded through the same open database.
     */
    internal fun toDevice(sqlDevice: SqlDevice, database: SQLiteDatabase): Device? {
        return if (sqlDevice.deviceType == GenericWirelessThermostat::class.java.simpleName) {
            GenericWirelessThermostat(
                    id = sqlDevice.id,
                    name = sqlDevice.name,
                    genericSwitch = toSwitch(sqlDevice.data),
                    events = toEventMap(sqlDevice.id, database)
            )
        } else null
    }

    /**
     * Devices.valueOf throws for a name outside the enum. Enum members that are not switches reach
     * the else branch and throw.
     */
    private fun toSwitch(jsonText: String): Switch {
        val jsonObj = parser.parse(StringBuilder(jsonText)) as JsonObject
        val switchType = Devices.valueOf(jsonObj.deviceType())
        return when(switchType) {
            Devices.MqttSwitch -> toMqttSwitch(jsonObj)
            Devices.SonoffHttpSwitch -> toSonoffHttpSwitch(jsonObj)
            else -> throw IllegalStateException("Unknown Switch type $switchType")
        }
    }

    /**
     * The topic is required. The switch is rebuilt with no events.
     */
    private fun toMqttSwitch(jsonObj: JsonObject): MqttSwitch = MqttSwitch(
            id = jsonObj.deviceId(),
            name = jsonObj.name(),
            topic = jsonObj.stringOrThrow(Fields.topic),
            events = mapOf(),
            state = jsonObj.switchState()
    )

    /**
     * Like the MQTT switch but without a topic.
     */
    private fun toSonoffHttpSwitch(jsonObj: JsonObject): SonoffHttpSwitch = SonoffHttpSwitch(
            id = jsonObj.deviceId(),
            name = jsonObj.name(),
            events = mapOf(),
            state = jsonObj.switchState()
    )

    // Latest event of each kind, keyed by its class
    private fun toEventMap(deviceId: String, database: SQLiteDatabase): Map<KClass<out Event>, Event> = sequence {
        // Each query yields at most one row, and absent rows are skipped, so the map has between
        // zero and three entries.
        findLastReportedTemperature(deviceId, database)?.let { yield(it) }
        findLastBatteryLevel(deviceId, database)?.let { yield(it) }
        findLastSetTemperature(deviceId, database)?.let { yield(it) }
    }
    .map { it::class to it }
    .toMap()

    /**
     * Sorting newest first with limit 1 returns the latest row. parseOpt gives null when there is
     * no row and would throw on several, which the limit prevents.
     */
    private fun findLastReportedTemperature(deviceId: String, database: SQLiteDatabase) = database
            .select(Tables.temperatureReported, Fields.deviceId, Fields.updatedOn, TableTemperatureReported.temperature)
            .whereSimple("(${Fields.deviceId}=?)", deviceId)
            .limit(1)
            .orderBy(Fields.updatedOn, SqlOrderDirection.DESC)
            .parseOpt(TemperatureReportedParser)


    /**
     * Same newest-row lookup, for the home and away set temperatures.
     */
    private fun findLastSetTemperature(deviceId: String, database: SQLiteDatabase) = database
            .select(Tables.temperatureWasSet, Fields.deviceId, Fields.updatedOn, TableTemperatureWasSet.temperatureHome, TableTemperatureWasSet.temperatureAway)
            .whereSimple("(${Fields.deviceId}=?)", deviceId)
            .limit(1)
            .orderBy(Fields.updatedOn, SqlOrderDirection.DESC)
            .parseOpt(TemperatureWasSetParser)

    /**
     * Same newest-row lookup, for the battery percentage.
     */
    private fun findLastBatteryLevel(deviceId: String, database: SQLiteDatabase) = database
            .select(Tables.batteryLevelReported, Fields.deviceId, Fields.updatedOn, TableBatteryLevelReported.levelPercentage)
            .whereSimple("(${Fields.deviceId}=?)", deviceId)
            .limit(1)
            .orderBy(Fields.updatedOn, SqlOrderDirection.DESC)
            .parseOpt(BatteryLevelReportedParser)
}
