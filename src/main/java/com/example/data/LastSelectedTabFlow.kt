/*
 * Maps each Preferences snapshot from the upstream flow to the stored last-selected-tab index,
 * read through the key that appPreferences supplies.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastSelectedTabFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { prefs ->
            val value = prefs[appPreferences.keyLastSelectedTab] ?: 0
            // An absent key becomes 0, and unchanged values are emitted again on every upstream
            // change.
            collector.emit(value)
        }
    }
}
