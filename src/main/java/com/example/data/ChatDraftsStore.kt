/*
 * Saves unsent message text for each chat in its own SharedPreferences file, as one string entry
 * keyed by chat id. Saving blank text removes the entry, so the getters only see drafts that have
 * content. Writes use apply and return before the data reaches disk.
 */
package com.example.data

import android.content.Context

object ChatDraftsStore {
    private const val PREFS_NAME = "oli_otya_chat_drafts"

    /**
     * Skips values that are not strings and blank strings, returning a map from chat id to draft
     * text.
     */
    fun getAllDrafts(context: Context): Map<String, String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return buildMap {
            prefs.all.forEach { (key, value) ->
                val draft = value as? String
                if (!draft.isNullOrBlank()) {
                    put(key, draft)
                }
            }
        }
    }

    fun getDraft(context: Context, chatId: String): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns an empty string when the chat has no draft.
        return prefs.getString(chatId, "") ?: ""
    }

    fun saveDraft(context: Context, chatId: String, draftText: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (draftText.isBlank()) {
            prefs.edit().remove(chatId).apply()
        } else {
            // Drafts are cut to their first 2000 characters.
            prefs.edit().putString(chatId, draftText.take(2000)).apply()
        }
    }

    fun clearDraft(context: Context, chatId: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(chatId)
            .apply()
    }

    /**
     * Removes the drafts of every chat at once.
     */
    fun clearAll(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .clear()
            .apply()
    }
}
