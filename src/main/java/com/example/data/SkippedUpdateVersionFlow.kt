/*
 * Turns each upstream Preferences snapshot into the stored skipped update version, read through
 * the key that appPreferences supplies.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SkippedUpdateVersionFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { prefs ->
            val value = prefs[appPreferences.keySkippedUpdateVersion] ?: ""
            // An unset key becomes the empty string, and blank stored values pass through
            // unchanged rather than becoming null.
            collector.emit(value)
        }
    }
}
