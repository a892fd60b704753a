/*
 * Rethrows cancellation so it keeps propagating, and turns any other upstream failure into a
 * single empty list.
 */
package com.example.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

@Suppress("NOTHING_TO_INLINE", "UNCHECKED_CAST")
private suspend inline fun <T> FlowCollector<List<T>>.catchActiveWatchParties(error: Throwable) {
    if (error is CancellationException) throw error
    emit(emptyList())
}
