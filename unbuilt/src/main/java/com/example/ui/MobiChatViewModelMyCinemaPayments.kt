/*
 * Replaces a failed flow of the user's cinema payments with an empty list; cancellation still
 * propagates.
 */
package com.example.ui

import com.example.data.ManagedCinemaPayment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<List<ManagedCinemaPayment>>.emitEmptyMyCinemaPaymentsOnError(
    cause: Throwable
) {
    if (cause is CancellationException) throw cause
    emit(emptyList())
}
