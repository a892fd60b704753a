/*
 * Sets up the app's preferences DataStore on Context, plus a flow operator that absorbs read
 * failures. Both a corrupted file and an IOException end in empty preferences, so readers see
 * default values instead of an error. Other exceptions still reach the collector.
 */
package com.example.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesFactory
import androidx.datastore.preferences.preferencesDataStore

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * Preferences DataStore for local app preferences.
 * If the preferences file is corrupted, it is replaced with empty
 * preferences rather than crashing the app.
 */
private val Context.mobiChatDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mobichat_prefs",
    corruptionHandler = ReplaceFileCorruptionHandler(
        produceNewData = { PreferencesFactory.createEmpty() },
    ),
)

/**
 * Re-emits preferences untouched on success, but replaces an I/O failure with
 * empty preferences instead of letting the exception terminate the flow.
 * Any other exception is rethrown.
 */
private fun Flow<Preferences>.safePrefsData(): Flow<Preferences> =
    catch { throwable ->
        if (throwable is IOException) {
            // After catch emits, the upstream is finished, so collectors get this one empty
            // snapshot and then the flow completes.
            emit(PreferencesFactory.createEmpty())
        } else {
            // Cancellation and non-I/O errors are rethrown here, so they stay visible to the
            // collector.
            throw throwable
        }
    }
