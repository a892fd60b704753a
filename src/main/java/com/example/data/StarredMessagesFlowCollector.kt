/*
 * Extracts the starred-message set from each Preferences snapshot and hands it to the downstream
 * collector, so consumers never touch Preferences directly.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StarredMessagesFlowCollector(
    private val collector: FlowCollector<Set<String>>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val setData = value[appPreferences.keyStarredMessages]
        // A missing key becomes an empty set.
        val setResult = setData ?: emptySet()
        collector.emit(setResult)
    }
}
