/*
 * Emits the keyPinnedChats set from each upstream Preferences value, or an empty set when the key
 * is absent; any other value type fails the cast.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PinnedChatsCollector(
    private val collector: FlowCollector<Set<String>>,
    private val appPreferences: AppPreferences
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) =
        collector.emit(((value as Preferences)[appPreferences.keyPinnedChats]) ?: emptySet())
}
