/*
 * Passes each upstream value on as Preferences; FilteredPreferencesFlow wraps its downstream in it.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredPreferencesCollector(
    private val collector: FlowCollector<Preferences>,
    private val appPreferences: AppPreferences
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is Preferences) collector.emit(value)
    }
}
