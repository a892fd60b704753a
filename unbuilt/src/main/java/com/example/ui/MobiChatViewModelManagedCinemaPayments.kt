/*
 * Replaces a failed managed cinema payment flow with an empty list, except for cancellation.
 */
package com.example.ui

import com.example.data.CinemaPayment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<List<CinemaPayment>>.emitEmptyManagedCinemaPaymentsOnError(
    cause: Throwable
) {
    // Cancellation is rethrown so the collecting coroutine still stops instead of receiving an
    // empty list.
    if (cause is CancellationException) throw cause
    emit(emptyList())
}
