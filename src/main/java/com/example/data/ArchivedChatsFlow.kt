/*
 * Presents archived chats as a Flow<Set<String>> by routing the supplied Preferences flow through
 * ArchivedChatsFlowCollector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ArchivedChatsFlow(
    private val flow: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Returns only when the upstream collection ends or is cancelled.
        flow.collect(ArchivedChatsFlowCollector(collector, appPreferences))
    }
}
