/*
 * Replaces a failed managed cinema subscription flow with an empty list, except for cancellation,
 * which propagates.
 */
package com.example.ui

import com.example.data.CinemaSubscription
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<List<CinemaSubscription>>.emitEmptyManagedCinemaSubscriptionsOnError(
    cause: Throwable
) {
    if (cause is CancellationException) throw cause
    emit(emptyList())
}
