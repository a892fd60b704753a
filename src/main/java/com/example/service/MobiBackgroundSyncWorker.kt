/*
 * Runs a WorkManager job that, when a stored session exists, sends queued outbox messages and then
 * runs one background notification check if Firebase has a signed-in user. The companion offers
 * three ways to enqueue it, each needing a connected network: a one-time flush, an expedited
 * one-time sync and a 15-minute periodic job. Each uses its own unique work name, so repeated
 * calls do not stack. Exceptions in doWork become retries until the attempt limit. Exceptions
 * while scheduling are caught by runCatching and dropped.
 */
package com.example.service

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.data.MobiChatRepository
import com.example.data.flushPendingOutboxMessages
import com.google.firebase.auth.FirebaseAuth
import java.util.Objects

/**
 * Flushes queued outbox messages and checks for background notifications for the signed-in user.
 */
class MobiBackgroundSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // With no stored session the worker reports success without doing anything, so WorkManager
        // neither retries nor applies backoff for a signed-out user.
        val session = com.example.data.UserSessionStore.currentSession(applicationContext)
            ?: return Result.success()
        if (FirebaseAuth.getInstance().currentUser == null) {
            // A failed auto sign-in is swallowed so the outbox flush still runs; whether it worked
            // is checked again after the flush.
            runCatching { com.example.data.UserSessionStore.attemptAutoSignIn(applicationContext) }
        }
        return try {
            val repo = MobiChatRepository(Objects.requireNonNull(applicationContext))
            // The flush runs even if Firebase still has no user; any exception it throws goes to
            // the catch below and leads to a retry.
            repo.flushPendingOutboxMessages()
            val signedIn = FirebaseAuth.getInstance().currentUser != null
            // The notification check needs both a live Firebase user and a non-blank session uid;
            // otherwise the run still reports success after the flush.
            if (signedIn && session.uid.isNotBlank()) {
                MobiKeepAliveService.checkBackgroundNotificationsOnce(applicationContext)
            }
            Result.success()
        } catch (e: Exception) {
            Log.w("MobiBgWorker", "Background sync retry scheduled", e)
            // runAttemptCount starts at 0, so runs 0 to 3 ask for a retry and the fifth run (count
            // 4) fails for good; retry delays follow the backoff set on whichever request enqueued
            // this run.
            if (runAttemptCount >= 4) Result.failure() else Result.retry()
        }
    }

    companion object {
        private const val PERIODIC_WORK_NAME = "mobichat_periodic_sync_15m"
        private const val ON_CONNECT_WORK_NAME = "mobichat_flush_outbox"
        private const val IMMEDIATE_SYNC_WORK_NAME = "mobichat_immediate_handoff_sync"

        /**
         * REPLACE cancels any pending flush under the same name, so only the newest request stays;
         * with a 10-second exponential backoff, retries wait about 10, 20, 40 and 80 seconds.
         */
        fun enqueueImmediateFlush(context: Context) {
            runCatching {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val oneTime = OneTimeWorkRequestBuilder<MobiBackgroundSyncWorker>()
                    .setConstraints(constraints)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        10L,
                        java.util.concurrent.TimeUnit.SECONDS
                    )
                    .build()
                WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                    ON_CONNECT_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    oneTime
                )
            }
        }

        /**
         * Enqueues a one-time sync under [IMMEDIATE_SYNC_WORK_NAME], replacing any pending one.
         */
        fun enqueueImmediateSync(context: Context) {
            runCatching {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                // If the app's expedited quota is used up, the request runs as ordinary work
                // instead of being rejected; its backoff starts at 15 seconds.
                val oneTime = OneTimeWorkRequestBuilder<MobiBackgroundSyncWorker>()
                    .setConstraints(constraints)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        15L,
                        java.util.concurrent.TimeUnit.SECONDS
                    )
                    .build()
                WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                    IMMEDIATE_SYNC_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    oneTime
                )
            }
        }

        /**
         * KEEP leaves an existing periodic request as it is, so calling this on every start does
         * not reset its 15-minute period, which is the shortest interval WorkManager allows.
         */
        fun schedule(context: Context) {
            runCatching {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val periodic = PeriodicWorkRequestBuilder<MobiBackgroundSyncWorker>(
                    15,
                    java.util.concurrent.TimeUnit.MINUTES
                )
                    .setConstraints(constraints)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        30L,
                        java.util.concurrent.TimeUnit.SECONDS
                    )
                    .build()

                WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                    PERIODIC_WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    periodic
                )
            }
        }
    }
}
