/*
 * Shows a notification once per application and final status, remembering shown ones in shared
 * preferences.
 */
package com.example.ui

import android.content.SharedPreferences
import com.example.data.CinemaApplication
import com.example.notifications.MobiNotificationHelper
import kotlinx.coroutines.flow.FlowCollector

internal class CinemaApplicationNotifier(
    private val notifPrefs: SharedPreferences,
    private val model: MobiChatViewModel
) : FlowCollector<List<CinemaApplication>> {

    override suspend fun emit(value: List<CinemaApplication>) {
        for (app in value) {
            // The status is part of the key, so the same application notifies again if it reaches
            // the other final status.
            val key = "cin_status_${app.id}_${app.status}"
            if ((app.status == "APPROVED" || app.status == "REJECTED") && !notifPrefs.getBoolean(key, false)) {
                // The flag is saved before showing, so later emissions skip it.
                notifPrefs.edit().putBoolean(key, true).apply()
                MobiNotificationHelper.showCinemaStatusNotification(
                    model.appContext,
                    app.groupId,
                    app.groupName,
                    app.status == "APPROVED",
                    app.rejectionReason
                )
            }
        }
    }
}
