/*
 * Replaces a list flow's failure with one empty list; cancellation is rethrown so coroutines still
 * stop.
 */
package com.example.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

private suspend fun <T> FlowCollector<List<T>>.handleAdminCinemaApplicationsError(error: Throwable) {
    if (error is CancellationException) throw error
    emit(emptyList())
}
