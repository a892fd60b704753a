/*
 * Replaces a failed flow of the user's cinema setup requests with an empty list; cancellation
 * propagates.
 */
package com.example.ui

import com.example.data.CinemaApplication
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<List<CinemaApplication>>.emitEmptyMyCinemaApplicationsOnError(
    cause: Throwable
) {
    if (cause is CancellationException) throw cause
    emit(emptyList())
}
