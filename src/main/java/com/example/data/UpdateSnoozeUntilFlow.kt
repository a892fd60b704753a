/*
 * Turns each upstream Preferences snapshot into the stored update snooze-until value in
 * milliseconds, read through the key that appPreferences supplies.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateSnoozeUntilFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect { prefs ->
            val value = prefs[appPreferences.keyUpdateSnoozeUntilMs] ?: 0L
            // An unset key becomes 0L, and each upstream emission yields a value even when it
            // repeats the last.
            collector.emit(value)
        }
    }
}
