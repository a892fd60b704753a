/*
 * Shows one new-movie notification per movie id, recording each shown id in shared preferences so
 * later emissions skip it.
 */
package com.example.ui

import android.content.SharedPreferences
import com.example.data.CinemaMovie
import com.example.notifications.MobiNotificationHelper
import kotlinx.coroutines.flow.FlowCollector

internal class CinemaMovieNotifier(
    private val notifPrefs: SharedPreferences,
    private val model: MobiChatViewModel
) : FlowCollector<List<CinemaMovie>> {

    override suspend fun emit(value: List<CinemaMovie>) {
        for (movie in value) {
            // Keyed only by movie id, so later changes to the same movie don't notify again.
            val key = "cin_mov_${movie.id}"
            if (!notifPrefs.getBoolean(key, false)) {
                // The flag is written with apply before the notification is shown.
                notifPrefs.edit().putBoolean(key, true).apply()
                MobiNotificationHelper.showNewCinemaMovieNotification(
                    model.appContext,
                    movie.groupId,
                    movie.groupName,
                    movie.id,
                    movie.title
                )
            }
        }
    }
}
