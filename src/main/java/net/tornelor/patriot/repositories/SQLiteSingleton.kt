/*
 * Lazily creates one shared SQLite helper bound to the application context, and one repository
 * built on it; synchronized getters stop concurrent first calls from creating two.
 */
package net.tornelor.patriot.repositories

import android.content.Context

object SQLiteSingleton {

    val TAG = "SQLite"
    val DB_VERSION = 4

    private var instance: SQLite? = null
    private var instanceRepo: SQLiteRepository? = null

    @JvmStatic @Synchronized fun getInstance(ctx: Context): SQLite {
        if (instance == null) instance = SQLite(ctx.applicationContext)
        return instance!!
    }

    @JvmStatic @Synchronized fun getRepository(ctx: Context): SQLiteRepository {
        if (instanceRepo == null) instanceRepo = SQLiteRepository(ctx.getDatabase())
        return instanceRepo!!
    }
}
