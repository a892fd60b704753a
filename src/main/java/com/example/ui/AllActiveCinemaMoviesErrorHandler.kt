/*
 * Keeps cancellation propagating, but turns any other failure into a single empty movie list
 * emission.
 */
package com.example.ui

import java.util.concurrent.CancellationException

private suspend fun kotlinx.coroutines.flow.FlowCollector<List<com.example.data.CinemaMovie>>.allActiveCinemaMoviesErrorHandler(
    error: Throwable
) {
    if (error is CancellationException) throw error
            emit(emptyList())
}
