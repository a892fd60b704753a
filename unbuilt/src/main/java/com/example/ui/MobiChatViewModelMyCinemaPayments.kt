/*
 * Replaces a failed flow of the user's cinema payments with an empty list; cancellation still
 * propagates.
 */
package com.example.ui

import com.example.data.CinemaPayment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<List<CinemaPayment>>.emitEmptyMyCinemaPaymentsOnError(
    cause: Throwable
) {
    if (cause is CancellationException) throw cause
    emit(emptyList())
}
