/*
 * Wipes every stored preference when passed as a preferences edit transform.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

class ClearAllEdit : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) { preferences.clear() }
}
