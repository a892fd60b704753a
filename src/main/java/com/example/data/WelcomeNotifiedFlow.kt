/*
 * Turns a stream of preferences snapshots into a stream of Boolean flags by sending each snapshot
 * through WelcomeNotifiedCollector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps raw preferences onto the welcome-notification flag. */
internal class WelcomeNotifiedFlow(
    private val source: Flow<Preferences>,
    private val prefs: AppPreferences,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection starts its own subscription to source; nothing is shared between
        // collectors.
        source.collect(WelcomeNotifiedCollector(collector, prefs))
    }
}
