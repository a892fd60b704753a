/*
 * Replaces a failed directory user stream with one empty list after logging a warning;
 * cancellation is rethrown rather than swallowed.
 */
package com.example.ui

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun <T> FlowCollector<List<T>>.emitEmptyOnDirectoryUsersError(err: Throwable) {
    if (err is CancellationException) throw err
    Log.w("MobiChatVM", "Directory stream error", err)
    emit(emptyList())
}
