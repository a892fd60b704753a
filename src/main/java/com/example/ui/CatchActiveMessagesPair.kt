/*
 * Rethrows cancellation, and reports any other failure to the collector as an error state with a
 * fixed message and an empty pending-id set.
 */
package com.example.ui

import com.example.data.EncryptedMessage
import com.example.data.UiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<Pair<UiState<List<EncryptedMessage>>, Set<String>>>.catchActiveMessagesPair(
    error: Throwable
) {
    if (error is CancellationException) throw error
    emit(Pair(UiState.Error("Unable to load messages right now"), emptySet()))
}
