/*
 * Wraps a Preferences flow so that collectors receive only the starred-message set, with
 * extraction delegated to StarredMessagesFlowCollector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StarredMessagesFlow(
    private val flow: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // An upstream snapshot whose starred set is unchanged still emits that set again.
        flow.collect(StarredMessagesFlowCollector(collector, appPreferences))
    }
}
