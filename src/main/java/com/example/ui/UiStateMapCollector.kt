/*
 * Adapts a downstream collector so every plain upstream value arrives there wrapped as a success
 * state.
 */
package com.example.ui

import com.example.data.UiState

import kotlinx.coroutines.flow.FlowCollector

// Wraps every upstream value in UiState.Success before passing it on.
internal class UiStateMapCollector<T>(
    private val downstream: FlowCollector<UiState<T>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // No error state is ever produced here; one success is emitted per upstream value.
        downstream.emit(UiState.Success(value))
    }
}
