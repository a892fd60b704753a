/*
 * Handles any broadcast, whatever its action, by resuming background work only when both a
 * Firebase user and a stored session exist. On Android 12 and later it schedules sync only while
 * the UI is not in the foreground; otherwise it starts the keep-alive service.
 */
package com.example.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.firebase.auth.FirebaseAuth

class MobiRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        runCatching {
            val app = context.applicationContext
            val firebaseReady = runCatching {
                FirebaseAuth.getInstance().currentUser != null
            }.getOrDefault(false)
            if (!firebaseReady || com.example.data.UserSessionStore.currentSession(app) == null) {
                // runCatching is inline, so this return leaves onReceive itself.
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !MobiKeepAliveService.isUiForeground()
            ) {
                MobiKeepAliveService.scheduleBackgroundSyncOnly(app)
            } else {
                MobiKeepAliveService.start(app)
            }
        }
    }
}
