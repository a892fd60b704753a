/*
 * Logs failures of the cinema approvals flow as warnings instead of letting them propagate.
 */
package com.example.ui

import android.util.Log
import com.example.data.CinemaApplication
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal inline fun FlowCollector<List<CinemaApplication>>.pauseCinemaApprovalsObserver(error: Throwable) {
    // Cancellation is rethrown so the coroutine still stops.
    if (error is CancellationException) throw error
    Log.w("MobiChatVM", "Admin cinema approvals observer paused", error)
}
