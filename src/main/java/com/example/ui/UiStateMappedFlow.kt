/*
 * Presents a plain flow as a flow of success states, adding no buffering of its own.
 */
package com.example.ui

import com.example.data.UiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UiStateMappedFlow<T>(
    private val source: Flow<T>
) : Flow<UiState<T>> {
    override suspend fun collect(collector: FlowCollector<UiState<T>>) {
        // Each collect call collects the source again through a fresh wrapper.
        source.collect(UiStateMapCollector(collector))
    }
}
