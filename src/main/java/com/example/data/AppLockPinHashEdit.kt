/*
 * Edit transform that stores the result of AppPreferences.hashPin for the PIN, not the PIN itself.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

class AppLockPinHashEdit(
    private val pinPlain: String?,
    private val appPreferences: AppPreferences,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A null or blank PIN removes the stored key instead of being passed to hashPin.
        if (pinPlain.isNullOrBlank()) preferences.remove(appPreferences.keyAppLockPinHash) else preferences[appPreferences.keyAppLockPinHash] = AppPreferences.hashPin(pinPlain)
    }
}
