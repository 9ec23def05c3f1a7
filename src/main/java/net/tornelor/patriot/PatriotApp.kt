/*
 * Starts the ThreeTen date-time backport once, when the application process is created.
 */
package net.tornelor.patriot

import android.app.Application
import com.jakewharton.threetenabp.AndroidThreeTen

class PatriotApp : Application() {

    override fun onCreate() {
        super.onCreate()
        AndroidThreeTen.init(this) //initializes the ThreeTen date-time backport
    }
}
