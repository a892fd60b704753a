/*
 * Reads the muted-chats set from each Preferences snapshot and forwards it to the wrapped
 * collector, one emission per snapshot.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MutedChatsFlowCollector(
    private val collector: FlowCollector<Set<String>>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val setData = value[appPreferences.keyMutedChats]
        // An absent key is emitted as an empty set, never as null.
        val setResult = setData ?: emptySet()
        collector.emit(setResult)
    }
}
