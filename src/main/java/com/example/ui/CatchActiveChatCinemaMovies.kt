/*
 * Rethrows cancellation so coroutine shutdown still propagates, and turns any other upstream
 * failure into a single empty-list emission.
 */
package com.example.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

@Suppress("NOTHING_TO_INLINE", "UNCHECKED_CAST")
private suspend inline fun <T> FlowCollector<List<T>>.catchActiveChatCinemaMovies(error: Throwable) {
    if (error is CancellationException) throw error
    emit(emptyList())
}
