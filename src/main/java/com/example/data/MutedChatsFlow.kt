/*
 * Exposes muted chats as a Flow of string sets by collecting the given Preferences flow through
 * MutedChatsFlowCollector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MutedChatsFlow(
    private val flow: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // No deduplication is applied, so every upstream snapshot emits again.
        flow.collect(MutedChatsFlowCollector(collector, appPreferences))
    }
}
