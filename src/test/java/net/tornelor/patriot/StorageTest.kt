/*
 * Tests the SQLite helper's schema versions and SQLiteRepository's storage and history queries.
 * db.use hands a block the SQLiteDatabase as its receiver. storeAsVersion reshapes a fresh version
 * 4 file into an older one, adds rows, stamps a version number and reopens the helper, so the next
 * use runs the upgrade or downgrade. Each test opens db before it starts and closes it afterwards.
 */
package net.tornelor.patriot

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import net.tornelor.patriot.data.TemperatureReported
import net.tornelor.patriot.repositories.SQLite
import net.tornelor.patriot.repositories.SQLiteRepository
import net.tornelor.patriot.repositories.listQuery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * storeAsVersion replaces this with a new helper, so tests read db each time rather than
     * keeping a copy.
     */
    private lateinit var db: SQLite

    @Before
    fun open() {
        db = SQLite(app)
    }

    @After
    fun close() = db.close()

    /**
     * Each row becomes its columns joined with ", ", for example "1500000000, 21.5, 21.5".
     */
    private fun SQLiteDatabase.strings(sql: String, vararg args: String) = listQuery(sql, { it.joinToString() }, *args).toList()

    private fun columns(table: String) = db.use { strings("SELECT name FROM pragma_table_info(?)", table) }

    /** Makes the file an older version: TemperatureWasSet without its away column and rows from then. */
    private fun storeAsVersion(version: Int, updatedOn: Long) {
        db.use {
            execSQL("ALTER TABLE TemperatureWasSet DROP COLUMN temperatureAway")
            execSQL("INSERT INTO Devices VALUES (?, ?, ?, ?)", arrayOf("t1", "Living room", "GenericWirelessThermostat", "{}"))
            execSQL("INSERT INTO TemperatureWasSet (deviceId, updatedOn, temperature) VALUES (?, ?, ?)", arrayOf("t1", updatedOn, 21.5))
            execSQL("INSERT INTO TemperatureReported (deviceId, updatedOn, temperature) VALUES (?, ?, ?)", arrayOf("t1", updatedOn, 20.0))
            // The stamped number differs from the helper's 4, so the next open takes the upgrade
            // or downgrade path.
            this.version = version
        }
        db.close()
        db = SQLite(app)
    }

    @Test
    fun aNewDatabaseHasTheSchemaOfVersion4() {
        db.use { assertEquals(4, version) }
        assertEquals(listOf("id", "deviceId", "updatedOn", "temperature", "temperatureAway"), columns("TemperatureWasSet"))
    }

    @Test
    fun upgradeFromVersion3AddsTheAwayTemperatureAsTheHomeOne() {
        storeAsVersion(3, 1_500_000_000)
        // The upgrade from 3 copies each home temperature into the new away column, so 21.5 home
        // gives 21.5 away.
        assertEquals(listOf("1500000000, 21.5, 21.5"), db.use { strings("SELECT updatedOn, temperature, temperatureAway FROM TemperatureWasSet") })
    }

    @Test
    fun upgradeFromVersion2TurnsMillisecondsIntoSeconds() {
        // 1_500_000_000_999 ms becomes 1_500_000_000 s and the 999 ms are dropped, so the
        // conversion truncates. The next line shows TemperatureReported is converted as well.
        storeAsVersion(2, 1_500_000_000_999)
        assertEquals(listOf("1500000000, 21.5, 21.5"), db.use { strings("SELECT updatedOn, temperature, temperatureAway FROM TemperatureWasSet") })
        assertEquals(listOf("1500000000"), db.use { strings("SELECT updatedOn FROM TemperatureReported") })
    }

    @Test
    fun upgradeFromVersion1RebuildsAnEmptySchema() {
        storeAsVersion(1, 1_500_000_000)
        // Version 1 is rebuilt rather than upgraded: the stored device is gone, and the table has
        // all five columns of version 4.
        assertEquals(listOf("0"), db.use { strings("SELECT count(*) FROM Devices") })
        assertEquals(5, columns("TemperatureWasSet").size)
    }

    @Test
    fun downgradeRebuildsAnEmptySchema() {
        // Version 5 is newer than the helper's, so the file goes back to 4 by rebuilding an empty
        // schema.
        storeAsVersion(5, 1_500_000_000)
        db.use { assertEquals(4, version) }
        assertEquals(listOf("0"), db.use { strings("SELECT count(*) FROM Devices") })
        assertEquals(listOf("id", "deviceId", "updatedOn", "temperature", "temperatureAway"), columns("TemperatureWasSet"))
    }

    @Test
    fun savedThermostatsReadBackWithTheEventsTheyHave() {
        val repository = SQLiteRepository(db)
        repository.save(listOf(livingRoom, bedroom))
        val stored = repository.findAll().associateBy { it.id }
        assertEquals(livingRoom.events, stored.getValue("t1").events)
        assertEquals(bedroom.events, stored.getValue("t2").events)
        // The thermostat's switch is stored and read back along with its events.
        assertEquals(bedroom.genericSwitch, (stored.getValue("t2") as net.tornelor.patriot.data.GenericWirelessThermostat).genericSwitch)
    }

    @Test
    fun savingTheSameEventsAgainKeepsANewerOne() {
        val repository = SQLiteRepository(db)
        repository.save(listOf(livingRoom))
        val newer = TemperatureReported("t1", now - 60, 22.0)
        // The second save adds a reading from 60 seconds ago. findAll reports that newer reading,
        // while the older one stays stored.
        repository.save(listOf(livingRoom.copy(events = livingRoom.events + (TemperatureReported::class to newer))))
        val stored = repository.findAll().single()
        assertEquals(livingRoom.events + (TemperatureReported::class to newer), stored.events)
        // Both readings, the original at now - 300 and the newer at now - 60, come back for t1.
        assertEquals(2, repository.findLastTemperaturesReported("t1", 1).size)
    }

    @Test
    fun temperatureHistoryKeepsTheLastReadingBeforeEachChangeAndTheNewest() {
        val repository = SQLiteRepository(db)
        // Four saves: 20.0 at 400 and 300 seconds ago, then 21.0 at 200 and 100 seconds ago.
        listOf(20.0 to 400L, 20.0 to 300L, 21.0 to 200L, 21.0 to 100L).forEach { (temperature, age) ->
            repository.save(listOf(bedroom.copy(events = eventsOf(TemperatureReported("t2", now - age, temperature)))))
        }
        // An eight-day-old reading, which the line requested for 7 below leaves out.
        repository.save(listOf(bedroom.copy(events = eventsOf(TemperatureReported("t2", now - 8 * 86400, 5.0)))))
        val line = repository.observeTemperatureData("t2", 7).toBlocking().single()
        val points = (0 until line.entryCount).map { line.getEntryForIndex(it).let { e -> e.x.toLong() to e.y } }
        // Of the two 20.0 readings only the later one, at now - 300, is kept, since it is the last
        // before the change to 21.0; the newest reading, at now - 100, closes the line. Times pass
        // through Float, as the chart's x values do.
        assertEquals(listOf((now - 300).toFloat().toLong() to 20f, (now - 100).toFloat().toLong() to 21f), points)
    }
}
