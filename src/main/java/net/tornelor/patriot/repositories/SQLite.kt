/*
 * Builds and migrates the app's local SQLite schema through Anko's ManagedSQLiteOpenHelper. A
 * devices table holds one row per device keyed by a text id, and five event tables each store a
 * device id and an updatedOn timestamp. Each event table points at devices through a foreign key
 * and carries a unique index on the device and timestamp pair. New installs run createTables and
 * then addAwayTempColumn, upgrades replay numbered steps from the old version to the new one, and
 * downgrades drop everything and recreate it empty.
 */
package net.tornelor.patriot.repositories

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import net.tornelor.patriot.data.Fields.deviceId
import net.tornelor.patriot.data.Fields.deviceType
import net.tornelor.patriot.data.Fields.id
import net.tornelor.patriot.data.Fields.name
import net.tornelor.patriot.data.Fields.updatedOn
import net.tornelor.patriot.data.TableBatteryLevelReported.IX_BatteryLevelReported_Unique
import net.tornelor.patriot.data.TableBatteryLevelReported.levelPercentage
import net.tornelor.patriot.data.TableDeviceIsAwake.IX_DeviceIsAwake_Unique
import net.tornelor.patriot.data.TableDeviceSleeping.IX_DeviceSleeping_Unique
import net.tornelor.patriot.data.TableDevices.IX_Devices_DeviceType
import net.tornelor.patriot.data.TableDevices.data
import net.tornelor.patriot.data.TableTemperatureReported.IX_TemperatureReported_Unique
import net.tornelor.patriot.data.TableTemperatureReported.temperature
import net.tornelor.patriot.data.TableTemperatureWasSet.IX_TemperatureWasSet_Unique
import net.tornelor.patriot.data.TableTemperatureWasSet.temperatureAway
import net.tornelor.patriot.data.TableTemperatureWasSet.temperatureHome
import net.tornelor.patriot.data.Tables.batteryLevelReported
import net.tornelor.patriot.data.Tables.deviceIsAwake
import net.tornelor.patriot.data.Tables.deviceSleeping
import net.tornelor.patriot.data.Tables.devices
import net.tornelor.patriot.data.Tables.temperatureReported
import net.tornelor.patriot.data.Tables.temperatureWasSet

import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.FOREIGN_KEY
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.REAL
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createIndex
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropIndex
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.transaction

/**
 * Opens a database named patriot at SQLiteSingleton.DB_VERSION; the framework picks onCreate,
 * onUpgrade or onDowngrade by comparing that number with the version stored in the file.
 */
class SQLite(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "patriot", null, SQLiteSingleton.DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        Log.i(SQLiteSingleton.TAG, "Starting to create database tables using version ${db.version}")
        createTables(db)
        // createTables builds temperatureWasSet without the away column, so this call must follow
        // it to give new installs the same layout that databases reach after upgrade step 4.
        addAwayTempColumn(db)
        Log.i(SQLiteSingleton.TAG, "Database was created successfully")
    }

    /**
     * Every table and index is created with its if-not-exists flag set, so running this against a
     * schema that already exists changes nothing.
     */
    private fun createTables(db: SQLiteDatabase) {
        db.createTable(devices, true,
                id to TEXT + PRIMARY_KEY + UNIQUE + NOT_NULL,
                name to TEXT,
                deviceType to TEXT + NOT_NULL,
                data to TEXT)
        // A plain (non-unique) index, so many devices may share one deviceType.
        db.createIndex(IX_Devices_DeviceType, devices, false, true, deviceType)

        db.createTable(temperatureReported, true,
                id to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                deviceId to TEXT + NOT_NULL,
                updatedOn to INTEGER + NOT_NULL,
                temperature to REAL + NOT_NULL,
                FOREIGN_KEY(deviceId, devices, id)
        )

        // Unique over deviceId and updatedOn: a second reading for the same device at the same
        // timestamp is rejected by this index unless the insert names a conflict strategy.
        db.createIndex(IX_TemperatureReported_Unique, temperatureReported, true, true, deviceId, updatedOn)

        db.createTable(temperatureWasSet, true,
                id to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                deviceId to TEXT + NOT_NULL,
                updatedOn to INTEGER + NOT_NULL,
                temperatureHome to REAL + NOT_NULL,
                FOREIGN_KEY(deviceId, devices, id)
        )
        db.createIndex(IX_TemperatureWasSet_Unique, temperatureWasSet, true, true, deviceId, updatedOn)

        db.createTable(batteryLevelReported, true,
                id to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                deviceId to TEXT + NOT_NULL,
                updatedOn to INTEGER + NOT_NULL,
                levelPercentage to INTEGER + NOT_NULL,
                FOREIGN_KEY(deviceId, devices, id)
        )
        db.createIndex(IX_BatteryLevelReported_Unique, batteryLevelReported, true, true, deviceId, updatedOn)


        db.createTable(deviceSleeping, true,
                id to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                deviceId to TEXT + NOT_NULL,
                updatedOn to INTEGER + NOT_NULL,
                FOREIGN_KEY(deviceId, devices, id)
        )
        db.createIndex(IX_DeviceSleeping_Unique, deviceSleeping, true, true, deviceId, updatedOn)

        db.createTable(deviceIsAwake, true,
                id to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                deviceId to TEXT + NOT_NULL,
                updatedOn to INTEGER + NOT_NULL,
                FOREIGN_KEY(deviceId, devices, id)
        )
        db.createIndex(IX_DeviceIsAwake_Unique, deviceIsAwake, true, true, deviceId, updatedOn)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.i(SQLiteSingleton.TAG, "Starting to upgrade database from version $oldVersion to $newVersion")

        // Apply each migration step between the old and the new version in order
        for (i in (oldVersion + 1)..newVersion) {
            // Steps run in ascending order, each in its own transaction block. For example, going
            // from 1 to 4 runs 2, then 3, then 4. Version numbers without a branch do nothing.
            when (i) {
                // Step 2 discards all stored data and rebuilds the tables empty.
                2 -> db.transaction {
                    clearDBSchema(this)
                    createTables(this)
                }
                3 -> db.transaction {
                    updateUnixTimestampsToUseSecondsInsteadOfMs(this)
                }
                // This step still applies after step 2, because createTables leaves out the away
                // column.
                4 -> db.transaction {
                    addAwayTempColumn(this)
                }
            }

        }
    }

    private fun addAwayTempColumn(db: SQLiteDatabase) {
        // The new column is nullable; the UPDATE below copies each row's home temperature into it
        // so existing rows do not stay null.
        db.execSQL("ALTER TABLE $temperatureWasSet ADD COLUMN $temperatureAway REAL")
        db.execSQL("UPDATE $temperatureWasSet SET $temperatureAway = $temperatureHome")
    }

    private fun updateUnixTimestampsToUseSecondsInsteadOfMs(db: SQLiteDatabase) = db.run {
        // SQLite divides two integers by truncating, so a stored 1500000000999 becomes 1500000000.
        val updateTable: (String) -> Unit = { tableName ->
            execSQL("UPDATE $tableName SET $updatedOn = $updatedOn / 1000  WHERE $updatedOn IS NOT NULL")
        }

        updateTable.invoke(temperatureWasSet)
        updateTable.invoke(temperatureReported)
        updateTable.invoke(deviceIsAwake)
        updateTable.invoke(deviceSleeping)
        updateTable.invoke(batteryLevelReported)
    }

    /**
     * Tables are dropped and created anew, empty, at this version.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        Log.i(SQLiteSingleton.TAG, "Starting to downgrade database from version $oldVersion to $newVersion")
        // With a null db both calls do nothing and only the log lines run.
        clearDBSchema(db)
        db?.let { onCreate(it) }
        Log.i(SQLiteSingleton.TAG, "Database was downgraded successfully")
    }

    /**
     * Indexes are dropped before tables, and devices goes last because every other table
     * references it. The if-exists flag lets this run on a partial or empty schema.
     */
    private fun clearDBSchema(db: SQLiteDatabase?) {
        db?.dropIndex(IX_Devices_DeviceType, true)
        db?.dropIndex(IX_TemperatureReported_Unique, true)
        db?.dropIndex(IX_TemperatureWasSet_Unique, true)
        db?.dropIndex(IX_BatteryLevelReported_Unique, true)
        db?.dropIndex(IX_DeviceSleeping_Unique, true)
        db?.dropIndex(IX_DeviceIsAwake_Unique, true)
        db?.dropTable(temperatureWasSet, true)
        db?.dropTable(temperatureReported, true)
        db?.dropTable(batteryLevelReported, true)
        db?.dropTable(deviceSleeping, true)
        db?.dropTable(deviceIsAwake, true)
        db?.dropTable(devices, true)
    }

    override fun onOpen(db: SQLiteDatabase?) {
        super.onOpen(db)
        // Foreign key enforcement is a per-connection setting that SQLite leaves off by default,
        // so without this call the FOREIGN_KEY clauses would not be enforced. Enabling it here
        // means it comes after any create or upgrade work has run.
        db?.setForeignKeyConstraintsEnabled(true)
    }
}
