/*
 * Runs a foreground service that listens through Firestore to up to 40 chats the signed-in user
 * belongs to and passes each snapshot batch to MobiBackgroundNotifier. The companion object is the
 * entry point: start and onUiForegroundChanged launch the service, while a persisted periodic job,
 * alarm restarts and MobiBackgroundSyncWorker act as fallbacks when the OS refuses or ends the
 * foreground service. A shared-preferences flag records an explicit stop on sign-out, and every
 * restart path checks it. The live instance sits in a volatile static so UI changes and network
 * reconnects can re-sync its listener.
 */
package com.example.service

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import com.example.MainActivity
import com.example.R
import com.example.data.FirestoreProvider
import com.example.data.UserSessionStore
import com.example.data.awaitTask
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MobiKeepAliveService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 4041
        private const val CHANNEL_ID = "mobichat_keepalive"
        private const val JOB_ID = 7071
        private const val RESTART_REQ_CODE = 7072
        private const val WATCHDOG_REQ_CODE = 7073

        /**
         * Set in onCreate and cleared in onDestroy, so onUiForegroundChanged can reach a running
         * service without binding.
         */
        @Volatile private var activeInstance: MobiKeepAliveService? = null
        @Volatile private var activeForegroundChatId: String? = null
        /**
         * Read by start to decide whether a foreground start is attempted on Android 12+, and by
         * checkBackgroundNotificationsOnce to skip polling while the UI is visible; onTaskRemoved
         * resets it to false.
         */
        @Volatile private var uiForeground: Boolean = false

        fun isUiForeground(): Boolean = uiForeground

        fun getActiveForegroundChatId(): String? = activeForegroundChatId

        fun setActiveForegroundChatId(chatId: String?) {
            activeForegroundChatId = chatId
        }

        private const val PREFS_NAME = "mobichat_service_state"
        private const val KEY_EXPLICIT_STOP = "explicitly_stopped"
        /**
         * Defaults to false when never written, so a fresh install counts as not stopped.
         */
        fun isExplicitlyStopped(context: Context): Boolean {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_EXPLICIT_STOP, false)
        }

        private fun setExplicitlyStopped(context: Context, value: Boolean) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_EXPLICIT_STOP, value).apply()
        }

        /**
         * UI visibility is recorded before anything else so a start call below already sees it. A
         * running service only re-syncs its listener; with none running, a service is started only
         * when the UI has just become visible and a Firebase user exists.
         */
        fun onUiForegroundChanged(context: Context, isForeground: Boolean) {
            val appCtx = context.applicationContext
            uiForeground = isForeground
            if (isExplicitlyStopped(appCtx)) return
            
            val running = activeInstance
            if (running != null) {
                running.syncBackgroundListenersForState()
            } else if (isForeground) {
                // Any exception from FirebaseAuth is treated as signed out.
                val hasAuth = try { FirebaseAuth.getInstance().currentUser != null } catch (t: Throwable) { false }
                if (hasAuth) {
                    start(appCtx)
                }
            }
        }

        /**
         * Clears the explicit-stop flag, so calling start re-enables every restart path that
         * sign-out disabled.
         */
        fun start(context: Context) {
            try {
                val appCtx = context.applicationContext
                setExplicitlyStopped(appCtx, false)
                // From Android 12 (S) starting a foreground service from the background is
                // restricted, so the start is only attempted while the UI is marked visible; older
                // versions always try.
                val canStartFgs = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || uiForeground
                if (canStartFgs) {
                    val intent = Intent(appCtx, MobiKeepAliveService::class.java)
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            appCtx.startForegroundService(intent)
                        } else {
                            appCtx.startService(intent)
                        }
                    } catch (t: Throwable) {
                        // A refused start only logs; the job and worker scheduling below still
                        // run, so fallbacks exist even when the service never starts.
                        Log.w("MobiKeepAlive", "Foreground start deferred by OS (${t.javaClass.simpleName})")
                    }
                }
                schedulePeriodicKeepAlive(appCtx)
                MobiBackgroundSyncWorker.schedule(appCtx) // Schedule fallback workers
            } catch (t: Throwable) {
                // Safe swallow
            }
        }

        /**
         * Arms the same fallbacks as start, plus an immediate sync, without attempting a service
         * start and without clearing the stop flag.
         */
        fun scheduleBackgroundSyncOnly(context: Context) {
            try {
                val appCtx = context.applicationContext
                if (isExplicitlyStopped(appCtx)) return
                schedulePeriodicKeepAlive(appCtx)
                MobiBackgroundSyncWorker.schedule(appCtx)
                MobiBackgroundSyncWorker.enqueueImmediateSync(appCtx)
            } catch (t: Throwable) { }
        }

        /**
         * One-shot poll using the same query as attachFirestoreListener; it returns early while
         * the UI is visible, after an explicit stop, or with no uid, and query errors are ignored.
         */
        suspend fun checkBackgroundNotificationsOnce(context: Context) {
            val appCtx = context.applicationContext
            if (uiForeground) return
            if (isExplicitlyStopped(appCtx)) return
            val myUid = try { FirebaseAuth.getInstance().currentUser?.uid } catch (t: Throwable) { null } ?: return

            try {
                val db = FirestoreProvider.getDb(appCtx)
                val snap = awaitTask(db.collection("chats").whereArrayContains("memberUids", myUid).limit(40).get())
                MobiBackgroundNotifier.processChatSnapshotsAndNotify(appCtx, snap.documents)
            } catch (e: Exception) { }
        }

        fun stopOnSignOut(context: Context) {
            try {
                val appCtx = context.applicationContext
                // The flag is written first so that onTaskRemoved, onTimeout and the network
                // callback, which all check it, stop re-arming restarts.
                setExplicitlyStopped(appCtx, true)
                
                val am = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                listOf(RESTART_REQ_CODE, WATCHDOG_REQ_CODE).forEach { reqCode ->
                    val pending = PendingIntent.getBroadcast(appCtx, reqCode, Intent(appCtx, MobiRestartReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                    if (pending != null && am != null) am.cancel(pending)
                }
                
                val scheduler = appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
                scheduler?.cancel(JOB_ID)
                
                // Stopping the service runs onDestroy, which detaches the listener and network
                // callback.
                appCtx.stopService(Intent(appCtx, MobiKeepAliveService::class.java))
            } catch (e: Exception) { }
        }

        /**
         * The fixed request code with FLAG_UPDATE_CURRENT means a repeat call replaces the pending
         * alarm instead of adding another.
         */
        fun scheduleSelfRestart(context: Context, delayMs: Long = 2000L) {
            try {
                val appCtx = context.applicationContext
                val am = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
                val intent = Intent(appCtx, MobiRestartReceiver::class.java)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                val pi = PendingIntent.getBroadcast(appCtx, RESTART_REQ_CODE, intent, flags)
                // Elapsed realtime keeps counting during sleep; with the default 2000 ms the alarm
                // fires about two seconds after this call, and setAndAllowWhileIdle lets it fire
                // in Doze, possibly deferred.
                val triggerAt = SystemClock.elapsedRealtime() + delayMs
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            } catch (e: Exception) { }
        }

        /**
         * Scheduling again under the same JOB_ID replaces the existing job, so repeated calls keep
         * a single job.
         */
        fun schedulePeriodicKeepAlive(context: Context) {
            try {
                val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
                val component = ComponentName(context, MobiKeepAliveJobService::class.java)
                val builder = JobInfo.Builder(JOB_ID, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(20 * 60 * 1000L)
                val job = builder.build()
                scheduler.schedule(job)
            } catch (e: Exception) {
                // Prevent scheduler background throw
            }
        }
    }

    /**
     * Non-null means a listener is attached; attachFirestoreListener uses it as the guard against
     * a second registration.
     */
    private var chatsListenerReg: ListenerRegistration? = null
    @Volatile private var destroyed = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val serviceExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.w("MobiKeepAlive", "Background coroutine error: ${throwable.message}")
    }
    /**
     * SupervisorJob keeps one failing notifier launch from cancelling the others, and the handler
     * logs what would otherwise be uncaught; onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + serviceExceptionHandler)

    private fun registerNetworkReconnectCallback() {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                // Called for each new default network; the work moves into serviceScope. The flush
                // is queued regardless of sign-in state, while the listener is reattached only
                // when signed in and not stopped, and attaching is a no-op if one already exists.
                override fun onAvailable(network: Network) {
                    serviceScope.launch {
                        try { MobiBackgroundSyncWorker.enqueueImmediateFlush(applicationContext) } catch (_: Exception) {}
                        if (!isExplicitlyStopped(applicationContext) && isUserSignedIn()) {
                            attachFirestoreListener() // Instant Firebase listener reconnect
                        }
                    }
                }
            }
            // Kept so unregisterNetworkReconnectCallback can pass the same callback object.
            networkCallback = cb
            cm.registerDefaultNetworkCallback(cb)
        } catch (e: Exception) { }
    }

    private fun unregisterNetworkReconnectCallback() {
        val cb = networkCallback ?: return
        // Cleared before unregistering so a second call returns at the guard above.
        networkCallback = null
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(cb)
        } catch (e: Exception) { }
    }

    override fun onCreate() {
        super.onCreate()
        // Published before anything else so onUiForegroundChanged can reach this instance from
        // here on.
        activeInstance = this
        ensureChannel()
        registerNetworkReconnectCallback()
    }

    /**
     * Synchronized because the network callback calls this from an IO coroutine while other paths
     * call it from the main thread; the check and assignment of chatsListenerReg happen inside the
     * lock, so only one listener is registered.
     */
    @Synchronized
    fun attachFirestoreListener() {
        val myUid = try { FirebaseAuth.getInstance().currentUser?.uid } catch (t: Throwable) { null } ?: return
        if (destroyed) return
        if (chatsListenerReg != null) return 
        
        try {
            val appCtx = applicationContext
            chatsListenerReg = FirestoreProvider.getDb(appCtx).collection("chats")
                .whereArrayContains("memberUids", myUid)
                .limit(40)
                .addSnapshotListener { snap, err ->
                    if (err != null) {
                        Log.w("MobiKeepAlive", "Firestore relay listener error: ${err.message}")
                        return@addSnapshotListener
                    }
                    // A null snapshot is skipped; each batch is processed in serviceScope on the
                    // IO dispatcher rather than inside the listener callback.
                    snap?.documents?.let { docs ->
                        serviceScope.launch {
                            MobiBackgroundNotifier.processChatSnapshotsAndNotify(appCtx, docs)
                        }
                    }
                }
        } catch (e: Exception) {
            Log.w("MobiKeepAlive", "Failed to attach Firestore listener", e)
        }
    }

    @Synchronized
    private fun detachFirestoreListener() {
        chatsListenerReg?.remove()
        chatsListenerReg = null
    }

    /**
     * The listener stays attached only while signed in and not explicitly stopped; any other state
     * detaches it.
     */
    fun syncBackgroundListenersForState() {
        if (isUserSignedIn()) {
            if (!isExplicitlyStopped(applicationContext)) {
                attachFirestoreListener()
            } else {
                detachFirestoreListener()
            }
        } else {
            detachFirestoreListener()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Since Android O a service started with startForegroundService must call startForeground
        // soon, so the channel and notification are prepared on every start command.
        ensureChannel()
        
        val openAppIntent = Intent(this, MainActivity::class.java).apply { this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 901 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        val pi = PendingIntent.getActivity(this, 901, openAppIntent, piFlags)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_mobichat)
            .setColor(0xFF075E54.toInt())
            .setContentTitle("OZARA+ Active")
            .setContentText("Live message relay • Chats saved on phone")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pi)
            .build()

        val foregroundStarted = try {
            // On Q and later the data-sync type is passed; any throw, such as a refused background
            // start, is caught and reported as false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            true
        } catch (t: Throwable) {
            Log.w("MobiKeepAlive", "startForeground failed (${t.javaClass.simpleName}): ${t.message}")
            false
        }

        // Without foreground status the service hands off to the background workers and returns
        // START_NOT_STICKY so the system does not recreate it.
        if (!foregroundStarted) {
            detachFirestoreListener()
            MobiBackgroundSyncWorker.schedule(applicationContext)
            stopSelf(startId)
            return START_NOT_STICKY
        }

        if (isUserSignedIn() && !isExplicitlyStopped(applicationContext)) {
            syncBackgroundListenersForState()
            // START_STICKY asks the system to recreate the service after it is killed, which runs
            // onStartCommand again.
            return START_STICKY
        } else {
            detachFirestoreListener()
            // startForeground succeeded above, so the notification is removed before stopping.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }
    }

    /**
     * Runs when the system ends the service's foreground time; the work moves to the job and
     * workers, and a restart alarm is set for 15 × 60 × 1000 = 900,000 ms later while still signed
     * in and not stopped.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w("MobiKeepAlive", "Foreground service timeout reached (type=$fgsType); handing off to WorkManager")
        detachFirestoreListener()
        schedulePeriodicKeepAlive(applicationContext)
        MobiBackgroundSyncWorker.schedule(applicationContext)
        MobiBackgroundSyncWorker.enqueueImmediateSync(applicationContext)
        
        if (!isExplicitlyStopped(applicationContext) && isUserSignedIn()) {
            scheduleSelfRestart(applicationContext, 15 * 60 * 1000L)
        }
        stopSelf(startId)
        super.onTimeout(startId, fgsType)
    }

    override fun onDestroy() {
        // Identity check so an older instance being destroyed never clears a newer one.
        if (activeInstance === this) activeInstance = null
        destroyed = true
        unregisterNetworkReconnectCallback()
        detachFirestoreListener()
        // Cancels notifier coroutines still pending after the listener is gone.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The task was swiped away, so the UI counts as hidden; a restart alarm 1.2 seconds later
        // brings the service back while signed in and not stopped.
        uiForeground = false
        schedulePeriodicKeepAlive(applicationContext)
        
        if (!isExplicitlyStopped(applicationContext) && isUserSignedIn()) {
            scheduleSelfRestart(applicationContext, 1200L)
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Requires both a Firebase user and a local session from UserSessionStore; either missing
     * counts as signed out.
     */
    fun isUserSignedIn(): Boolean {
        val hasAuth = try { FirebaseAuth.getInstance().currentUser != null } catch (t: Throwable) { false }
        return hasAuth && UserSessionStore.currentSession(applicationContext) != null
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // Created only when absent; before Android O there are no channels and the step is
            // skipped.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "OZARA+ Background Sync", NotificationManager.IMPORTANCE_LOW).apply {
                        description = "Keeps live message relay connected while saving chats on your phone"
                        setShowBadge(false)
                    }
                )
            }
        }
    }
}
