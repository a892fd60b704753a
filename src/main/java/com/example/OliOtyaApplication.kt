/*
 * Sets up crash logging, Firebase and Firestore for the whole process, then starts background
 * storage upkeep and, when a session is signed in, schedules periodic sync. Each startup step is
 * wrapped so that a failure is logged or ignored and does not stop the launch. Database work runs
 * on appScope, away from the main thread.
 */
package com.example

import android.util.Log
import android.app.Application
import com.example.data.FeaturePreferencesStore
import com.example.data.FirestoreProvider
import com.example.data.UserSessionStore
import com.example.data.local.DeviceStorageMonitor
import com.example.data.local.MobiChatDatabase
import com.example.service.MobiBackgroundSyncWorker
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Process-level initialization (local database and Firebase).
 */
class OliOtyaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The earlier handler is saved before it is replaced, so main-thread crashes still reach
        // it.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("OliOtyaApp", "Uncaught exception on ${thread.name}", throwable)
            // Only main-thread crashes are forwarded to the previous handler.
            if (thread.name == "main" && previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable)
            }
        }
        // Firebase is initialized before Firestore is first requested.
        runCatching { FirebaseApp.initializeApp(this) }
            .onFailure { Log.w("OliOtyaApp", "FirebaseApp init deferred", it) }
        runCatching { FirestoreProvider.getDb(this) }
            .onFailure { Log.w("OliOtyaApp", "Firestore warmup deferred", it) }
        val app = this
        // appScope is a property initializer, so it already exists when onCreate runs, even though
        // it is declared further down.
        appScope.launch {
            runCatching {
                val db = MobiChatDatabase.getInstance(app)
                val dao = db.localChatDao()
                DeviceStorageMonitor.refresh(app, dao)
                if (FeaturePreferencesStore.getInstance(app).isAutoDeleteVideos30dEnabled()) {
                    // This runs after refresh, and only when the user preference is turned on.
                    DeviceStorageMonitor.autoDeleteOldVideosKeepingText(app, dao)
                }
            }
        }
        // Failures in this block are swallowed without any logging.
        runCatching {
            if (UserSessionStore.currentSession(this) != null) {
                MobiBackgroundSyncWorker.schedule(this)
            }
        }
    }

    /** Scope for fire-and-forget background work. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
