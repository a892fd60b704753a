/*
 * Maps each upstream Preferences value to its keyBgPermPromptShown entry, emitting false when the
 * key is absent; any other value type makes the cast throw ClassCastException.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BgPermPromptCollector(
    private val collector: FlowCollector<Boolean>,
    private val appPreferences: AppPreferences
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) =
        collector.emit(((value as Preferences).get(appPreferences.keyBgPermPromptShown)) ?: false)
}
