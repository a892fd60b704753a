/*
 * Maps each preferences snapshot to the quick-reply list decoded from the stored JSON array,
 * re-decoding whenever the source flow emits.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray

// Falls back to the default replies when nothing is stored or the stored JSON can't be parsed.
internal fun AppPreferences.quickRepliesFlow(source: Flow<Preferences>): Flow<List<String>> =
    source.map { p ->
        val json = p[keyQuickRepliesJson]
        if (json.isNullOrBlank()) {
            AppPreferences.DEFAULT_QUICK_REPLIES
        } else {
            // Blank entries are filtered out after parsing, so an array such as ["", " "] yields
            // an empty list rather than the defaults.
            runCatching {
                val arr = JSONArray(json)
                (0 until arr.length()).map { i -> arr.optString(i) }.filter { it.isNotBlank() }
            }.getOrElse { AppPreferences.DEFAULT_QUICK_REPLIES }
        }
    }
