/*
 * Maps every Preferences snapshot to the archived-chats set and emits it on the wrapped collector,
 * suspending until that collector accepts it.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ArchivedChatsFlowCollector(
    private val collector: FlowCollector<Set<String>>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val setData = value[appPreferences.keyArchivedChats]
        // If the key was never written, an empty set is emitted.
        val setResult = setData ?: emptySet()
        collector.emit(setResult)
    }
}
