/*
 * Runs a scheduled job that loads all devices from the device repository on a computation thread
 * and logs how many were found. onStartJob returns at once while the subscription keeps the job
 * open. The error or completion callback then ends the job with jobFinished, without asking for a
 * retry.
 */
package net.tornelor.patriot.services

import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.util.Log
import net.tornelor.patriot.repositories.getDeviceRepository
import rx.schedulers.Schedulers

class PatrIoTService : JobService() {

    /**
     * START_NOT_STICKY stops the system from recreating the service just to redeliver this start
     * request after it is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return Service.START_NOT_STICKY
    }

    override fun onStartJob(params: JobParameters): Boolean {
        Log.i(TAG, "on start job: ${params.jobId}")
        getDeviceRepository().findAll()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .subscribe({ devices ->
                    Log.i(TAG, "Found ${devices.size} devices")
                }, { error ->
                    Log.e(TAG, "Error on getting devices: ${error.message}", error)
                    jobFinished(params, false)
                }, {
                    Log.i(TAG, "Job ${params.jobId} finished")
                    jobFinished(params, false)
                })
        // True tells JobScheduler that work goes on asynchronously, so the job stays active until
        // jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        Log.i(TAG, "on stop job: ${params.jobId}")
        // True asks the scheduler to reschedule a job that was stopped before it finished.
        return true
    }

    companion object {
        private var TAG: String = "PatrIoTService"
    }
}
