/*
 * Edit transform that remembers the last active chat id.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

class LastActiveChatIdEdit(
    private val chatId: String?,
    private val appPreferences: AppPreferences,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A null or blank id removes the key, so no blank id stays stored.
        if (chatId.isNullOrBlank()) preferences.remove(appPreferences.keyLastActiveChatId) else preferences[appPreferences.keyLastActiveChatId] = chatId
    }
}
