/*
 * Fallback for a list flow: any failure becomes one empty list.
 */
package com.example.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/** Emit [emptyList] in place of the error so the flow continues; cancellation is rethrown. */
private suspend fun <T> FlowCollector<List<T>>.handleAdminCinemaReportsError(error: Throwable) {
    // Rethrowing lets cancellation end the coroutine instead of being hidden as an empty result.
    if (error is CancellationException) throw error
    emit(emptyList())
}
