/*
 * Reads keyLastSeenVersion from each upstream value and emits it downstream, or an empty string
 * when the key is absent; a non-Preferences value makes the cast throw.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LastSeenVersionCollector(
    private val collector: FlowCollector<String>,
    private val appPreferences: AppPreferences
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) =
        collector.emit(((value as Preferences).get(appPreferences.keyLastSeenVersion)) ?: "")
}
