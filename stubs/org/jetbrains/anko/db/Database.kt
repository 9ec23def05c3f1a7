/*
 * Stand-in for Anko SQLite (org.jetbrains.anko.db), which no package registry here serves.
 * Written from this app's callers: only the members they use. It builds the SQL and runs it on
 * Android's SQLiteDatabase, with values passed as parameters.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int)
    : SQLiteOpenHelper(ctx, name, factory, version) {

    /** Runs f on the open database; the connection stays open for the helper's next use. */
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

class SqlType(val definition: String) {
    operator fun plus(modifier: SqlType) = SqlType("$definition ${modifier.definition}")
}

val TEXT = SqlType("TEXT")
val INTEGER = SqlType("INTEGER")
val REAL = SqlType("REAL")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val UNIQUE = SqlType("UNIQUE")
val NOT_NULL = SqlType("NOT NULL")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")

/** A table constraint: it has no column name, only its definition. */
fun FOREIGN_KEY(columnName: String, referenceTable: String, referenceColumn: String): Pair<String, SqlType> =
        "" to SqlType("FOREIGN KEY(`$columnName`) REFERENCES `$referenceTable`(`$referenceColumn`)")

enum class SqlOrderDirection { ASC, DESC }

private fun ifClause(yes: Boolean, clause: String) = if (yes) "$clause " else ""

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val definitions = columns.joinToString(", ") { (name, type) ->
        if (name.isEmpty()) type.definition else "`$name` ${type.definition}"
    }
    execSQL("CREATE TABLE ${ifClause(ifNotExists, "IF NOT EXISTS")}`$tableName`($definitions)")
}

fun SQLiteDatabase.createIndex(indexName: String, tableName: String, unique: Boolean, ifNotExists: Boolean, vararg columns: String) {
    execSQL("CREATE ${ifClause(unique, "UNIQUE")}INDEX ${ifClause(ifNotExists, "IF NOT EXISTS")}`$indexName`" +
            " ON `$tableName`(${columns.joinToString(", ") { "`$it`" }})")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean) =
        execSQL("DROP TABLE ${ifClause(ifExists, "IF EXISTS")}`$tableName`")

fun SQLiteDatabase.dropIndex(indexName: String, ifExists: Boolean) =
        execSQL("DROP INDEX ${ifClause(ifExists, "IF EXISTS")}`$indexName`")

/** Commits when code returns, rolls back when it throws. */
fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

/** The new row's id, or -1 when SQLite refuses the row. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val contentValues = ContentValues()
    values.forEach { (column, value) ->
        when (value) {
            is Int -> contentValues.put(column, value)
            is Long -> contentValues.put(column, value)
            is Double -> contentValues.put(column, value)
            else -> contentValues.put(column, value?.toString())
        }
    }
    return insert(tableName, null, contentValues)
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val columns: Array<out String>) {
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null
    private var orderBy: String? = null
    private var limit: String? = null

    fun whereSimple(select: String, vararg args: String) = apply {
        selection = select
        selectionArgs = args
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC) = apply {
        orderBy = "`$value` ${direction.name}"
    }

    fun limit(count: Int) = apply { limit = count.toString() }

    /** The first row parsed, or null when no row matches. */
    fun <T> parseOpt(parser: RowParser<T>): T? = execute { if (it.moveToNext()) parser.parseRow(it.row()) else null }

    internal fun <T> execute(f: (Cursor) -> T): T =
            db.query(tableName, columns, selection, selectionArgs, null, null, orderBy, limit).use(f)
}

fun <T> SelectQueryBuilder.parseList(parser: RowParser<T>): List<T> = execute { cursor ->
    val rows = mutableListOf<T>()
    while (cursor.moveToNext()) rows.add(parser.parseRow(cursor.row()))
    rows
}

/** Integers come as Long, reals as Double, NULL as null. */
private fun Cursor.row(): Array<Any?> = Array(columnCount) { i ->
    when (getType(i)) {
        Cursor.FIELD_TYPE_INTEGER -> getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
        Cursor.FIELD_TYPE_STRING -> getString(i)
        Cursor.FIELD_TYPE_BLOB -> getBlob(i)
        else -> null
    }
}
