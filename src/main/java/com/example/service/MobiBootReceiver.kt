/*
 * Handles boot, locked-boot, app-update and QUICKBOOT_POWERON broadcasts by choosing how
 * background work resumes. When both a Firebase user and a stored session exist, it schedules
 * background sync only on Android 12 and later, or starts the keep-alive service on earlier
 * versions. Otherwise it schedules only the periodic keep-alive.
 */
package com.example.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.example.data.UserSessionStore
import com.google.firebase.auth.FirebaseAuth

/**
 * Restores the keep-alive service or background sync after reboot / app update.
 */
class MobiBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                // The outer runCatching keeps any exception from escaping onReceive.
                runCatching {
                    val app = context.applicationContext
                    // If the Firebase lookup throws, the user counts as signed out, which leads to
                    // the periodic keep-alive branch.
                    val firebaseReady = runCatching {
                        FirebaseAuth.getInstance().currentUser != null
                    }.getOrDefault(false)
                    if (firebaseReady && UserSessionStore.currentSession(app) != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            MobiKeepAliveService.scheduleBackgroundSyncOnly(app)
                        } else {
                            MobiKeepAliveService.start(app)
                        }
                    } else {
                        MobiKeepAliveService.schedulePeriodicKeepAlive(app)
                    }
                }
            }
        }
    }
}
