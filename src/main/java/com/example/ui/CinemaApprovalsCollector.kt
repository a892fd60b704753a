/*
 * Turns each emitted list of cinema applications into notification side effects. SharedPreferences
 * markers keep each pending application from notifying more than once across emissions.
 */
package com.example.ui

import android.content.SharedPreferences
import com.example.data.CinemaApplication
import com.example.notifications.MobiNotificationHelper
import kotlinx.coroutines.flow.FlowCollector

/** Notifies once per pending cinema application and cancels the notification for all others. */
internal class CinemaApprovalsCollector(
    private val notifPrefs: SharedPreferences,
    private val viewModel: MobiChatViewModel
) : FlowCollector<List<CinemaApplication>> {
    override suspend fun emit(applications: List<CinemaApplication>) {
        applications.forEach { app ->
            val markerKey = "cin_admin_req_${app.id}"
            if (app.status == "PENDING") {
                // The marker outlives later emissions, so an application that stays pending
                // notifies only the first time. No code here ever clears it, so an application
                // that returns to pending stays silent.
                if (!notifPrefs.getBoolean(markerKey, false)) {
                    // apply() writes to disk in the background but updates the in-memory value at
                    // once, so the next emission already sees the marker.
                    notifPrefs.edit().putBoolean(markerKey, true).apply()
                    MobiNotificationHelper.showCinemaApplicationNotification(
                        viewModel.appContext, app.id, app.applicantName, app.groupName
                    )
                }
            } else {
                // Any status other than PENDING cancels the notification, even one never shown,
                // and unknown statuses are treated the same way.
                MobiNotificationHelper.cancelCinemaApplicationNotification(
                    viewModel.appContext, app.id
                )
            }
        }
    }
}
