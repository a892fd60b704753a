/*
 * Loading, success-with-data or error; covariant T lets the Nothing-typed cases fit any UiState.
 */
package com.example.data

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<out T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
