package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow: exposes the last active chat id, or null when it is unset or blank.
 */
internal class LastActiveChatIdFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs ->
            val value = prefs[appPreferences.keyLastActiveChatId]
            collector.emit(value?.ifBlank { null })
        }
    }
}
