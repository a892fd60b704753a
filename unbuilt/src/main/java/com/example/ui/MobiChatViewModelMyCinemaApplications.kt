/*
 * Replaces a failed flow of the user's cinema setup requests with an empty list; cancellation
 * propagates.
 */
package com.example.ui

import com.example.data.CinemaSetupRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<List<CinemaSetupRequest>>.emitEmptyMyCinemaApplicationsOnError(
    cause: Throwable
) {
    if (cause is CancellationException) throw cause
    emit(emptyList())
}
