/*
 * Catch handler for state flows that logs a failure and emits it as an error state.
 */
package com.example.ui

import android.util.Log

import com.example.data.UiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class ToUiStateFlowErrorHandler<T>(
    private val action: String,
    private val viewModel: MobiChatViewModel
) : suspend (FlowCollector<UiState<T>>, Throwable) -> Unit {
    override suspend fun invoke(receiver: FlowCollector<UiState<T>>, e: Throwable) {
        // Cancellation is rethrown so the coroutine still stops rather than emitting an error.
        if (e is CancellationException) throw e
        Log.w("MobiChatVM", "Error observing $action", e)
        // sanitizeError gets the throwable plus a fallback message built from action.
        receiver.emit(UiState.Error(viewModel.sanitizeError(e, "Unable to $action right now")))
    }
}
