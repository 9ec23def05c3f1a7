/*
 * Extension helpers over Android SQLite that reach the shared database and repository, check
 * whether a device row exists, and stream raw query rows lazily as column-value arrays passed to a
 * mapper.
 */
package net.tornelor.patriot.repositories

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import kotlin.sequences.sequence
import net.tornelor.patriot.data.Fields
import net.tornelor.patriot.data.Tables
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

/**
 * Null or any type other than Long or Int gives null; a Long outside Int range wraps when
 * narrowed.
 */
fun Any?.asInt(): Int? =
    if (this is Long) this.toInt()
    else if (this is Int) this
    else null

fun Context.getDatabase(): SQLite = SQLiteSingleton.getInstance(this)

fun Context.getRepository(): SQLiteRepository = SQLiteSingleton.getRepository(this)

fun SQLiteDatabase.deviceExists(id: String) : Boolean {
    return select(Tables.devices, Fields.id)
            .whereSimple("(${Fields.id}=?)", id)
            .limit(1)
            .parseList(AcceptAllParser).isNotEmpty()
}

fun <T> SQLiteDatabase.listQuery (sql: String,
                                  mapper: (Array<Any?>) -> T,
                                  vararg params: String) : Sequence<T> {
    // The query runs only when the sequence is iterated, and the cursor is closed when iteration
    // reaches the end.
    return sequence {
        rawQuery(sql, params).use { cursor ->
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                yield(mapper.invoke(cursor.readColumnsArray()))
                cursor.moveToNext()
            }
        }
    }
}

private fun Cursor.readColumnsArray() : Array<Any?> {
    val size = columnCount
    return Array(size, {
        getColumnValue(it)
    })
}

private fun Cursor.getColumnValue(index: Int) : Any? {
    var obj: Any? = null
    if (!isNull(index)) {
        // Integers come back as Long and reals as Double; an unlisted type leaves the value null,
        // the same as SQL NULL.
        when (getType(index)) {
            Cursor.FIELD_TYPE_INTEGER -> obj = getLong(index)
            Cursor.FIELD_TYPE_FLOAT -> obj = getDouble(index)
            Cursor.FIELD_TYPE_STRING -> obj = getString(index)
            Cursor.FIELD_TYPE_BLOB -> obj = getBlob(index)
        }
    }
    return obj
}
