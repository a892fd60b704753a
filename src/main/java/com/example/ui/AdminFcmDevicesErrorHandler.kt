/*
 * Turns any non-cancellation failure of a list flow into a single empty-list emission.
 */
package com.example.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/** Emit [emptyList] in place of the error so the flow continues; cancellation is rethrown. */
private suspend fun <T> FlowCollector<List<T>>.handleAdminFcmDevicesError(error: Throwable) {
    // Cancellation passes through untouched.
    if (error is CancellationException) throw error
    emit(emptyList())
}
