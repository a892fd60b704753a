/*
 * Converts each preferences snapshot into the welcome-notified flag and forwards it downstream,
 * one emission per snapshot.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/** Emits the welcome-notification flag of each preferences snapshot, defaulting to false. */
internal class WelcomeNotifiedCollector(
    private val downstream: FlowCollector<Boolean>,
    private val prefs: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as null, so an empty snapshot emits false.
        downstream.emit(value[prefs.keyWelcomeNotified] ?: false)
    }
}
