/*
 * Maps each preferences snapshot to the dismissed release code, emitting 0 when no code is stored.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun AppPreferences.dismissedReleaseCodeFlow(source: Flow<Preferences>): Flow<Long> =
    source.map { p -> p[keyDismissedReleaseCode] ?: 0L }
