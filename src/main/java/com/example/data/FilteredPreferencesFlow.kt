/*
 * Adapts an untyped upstream flow into a Flow of Preferences; each collect call builds a new
 * FilteredPreferencesCollector around the downstream collector, so separate collections never
 * share a collector instance.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Derived preference flows: each one hands every upstream emission to its collector,
// which maps it before passing it downstream.

internal class FilteredPreferencesFlow(
    private val flow: Flow<Any?>,
    private val appPreferences: AppPreferences
) : Flow<Preferences> {
    override suspend fun collect(collector: FlowCollector<Preferences>) =
        flow.collect(FilteredPreferencesCollector(collector, appPreferences))
}
