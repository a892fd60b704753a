/*
 * Maps each preferences snapshot to the stored PIN hash, or an empty string when unset.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun AppPreferences.appLockPinHashFlow(source: Flow<Preferences>): Flow<String> =
    source.map { p -> p[keyAppLockPinHash] ?: "" }
