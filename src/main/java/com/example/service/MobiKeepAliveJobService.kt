/*
 * onStartJob first checks sign-in on the calling thread. With no signed-in user it finishes at
 * once and returns false. Otherwise it moves the work onto an IO coroutine and returns true, which
 * keeps the job running until jobFinished is called in finally. onStopJob cancels that scope and
 * asks for a reschedule.
 */
package com.example.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * JobScheduler job that restarts the keep-alive service or background sync and
 * checks for background notifications once for a signed-in user.
 */
class MobiKeepAliveJobService : JobService() {

    /**
     * Only gets throwables that the Exception catch in onStartJob lets through, such as Errors,
     * and logs only their message.
     */
    private val jobExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.w("MobiKeepAliveJob", "Job coroutine error: ${throwable.message}")
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val jobScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + jobExceptionHandler)
    override fun onStartJob(params: JobParameters?): Boolean {
        val authed = runCatching { FirebaseAuth.getInstance().currentUser != null }.getOrDefault(false)
        val signedIn = authed && com.example.data.UserSessionStore.currentSession(applicationContext) != null
        if (!signedIn) {
            jobFinished(params, false)
            // Returning false tells JobScheduler that no work is still running for this job.
            return false
        }
        jobScope.launch {
            try {
                // On Android 12 and later, sync is scheduled instead of starting the service,
                // unless the UI is in the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !MobiKeepAliveService.isUiForeground()
                ) {
                    MobiKeepAliveService.scheduleBackgroundSyncOnly(applicationContext)
                } else {
                    MobiKeepAliveService.start(applicationContext)
                }
                MobiKeepAliveService.checkBackgroundNotificationsOnce(applicationContext)
            } catch (_: Exception) {
                // Failures are ignored; the job is finished either way.
            } finally {
                // Runs on success, on exception and on cancellation, so the job is always
                // released, with no reschedule requested.
                jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        jobScope.cancel()
        // Returning true asks JobScheduler to reschedule the stopped job under its backoff rules.
        return true
    }
}
