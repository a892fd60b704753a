/*
 * Cold flow that maps preferences to LocalThemeConfig; each collect subscribes to the source anew
 * and wraps the caller's collector in ThemeConfigMapCollector.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeConfigFlow(
    private val source: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<LocalThemeConfig> {
    override suspend fun collect(collector: FlowCollector<LocalThemeConfig>) {
        source.collect(ThemeConfigMapCollector(collector, appPreferences))
    }
}
