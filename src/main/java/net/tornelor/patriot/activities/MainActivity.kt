/*
 * Shows the hub's devices in a list and registers the periodic background sync. onCreate puts a
 * DeviceAdapter into the ListView and schedules the job. Each onResume asks the device repository
 * for devices on an IO thread and hands the list to the adapter on the main thread, or shows the
 * error on the list. The adapter is assigned in onCreate, which the lifecycle runs before
 * onResume, so the callbacks never read an unset lateinit field.
 */
package net.tornelor.patriot.activities

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import java.util.concurrent.TimeUnit
import net.tornelor.patriot.R
import net.tornelor.patriot.controllers.DeviceAdapter
import net.tornelor.patriot.repositories.getDeviceRepository
import net.tornelor.patriot.services.PatrIoTService
import net.tornelor.patriot.views.showError
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.subscribeBy
import rx.schedulers.Schedulers

/**
 * The app's start: lists the hub's thermostats and schedules the background sync.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var devicesList: ListView
    private lateinit var deviceAdapter: DeviceAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        deviceAdapter = DeviceAdapter(this)
        devicesList = findViewById(R.id.devices_list)
        devicesList.adapter = deviceAdapter
        // This runs on every onCreate, including after a rotation. Scheduling again under the same
        // job id replaces the pending job rather than adding a second one.
        scheduleSync()
    }

    // Loads whenever the screen comes to the front, so changed settings take effect
    override fun onResume() {
        super.onResume()
        // subscribeOn moves the repository work off the main thread. observeOn brings the result
        // back to the main thread, the only thread allowed to touch the adapter and the views.
        getDeviceRepository().findAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { devices ->
                    deviceAdapter.updateDevices(devices)
                    deviceAdapter.notifyDataSetChanged()
                }, onError = { error ->
                    Log.e(TAG, "Error on getting devices: ${error.message}", error)
                    devicesList.showError(error)
                })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Returning true marks the item as handled; any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_settings -> {
            startActivity(Intent(this, SettingsActivity::class.java))
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun scheduleSync() {
        // Fifteen minutes is the shortest period JobScheduler accepts. NETWORK_TYPE_ANY holds the
        // job back until some network connection exists.
        val job = JobInfo.Builder(SYNC_JOB_ID, ComponentName(this, PatrIoTService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .build()
        (getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }

    companion object {
        val TAG = "MainActivity"
        /**
         * Because this id stays fixed, repeated scheduling replaces the job; a different id would
         * run a second sync alongside it.
         */
        val SYNC_JOB_ID = 1
    }
}
