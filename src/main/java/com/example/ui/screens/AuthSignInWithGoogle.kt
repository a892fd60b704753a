/*
 * Runs Google sign-in through UserSessionStore, clears the loading flag once that call returns,
 * then calls onAuthSuccess or, on failure, stores a message in errorMessage.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.UserSessionStore

internal suspend fun authSignInWithGoogle(
    context: Context,
    isLoading: MutableState<Boolean>,
    onAuthSuccess: () -> Unit,
    errorMessage: MutableState<String>
) {
    // Only the cancel callback sets this, so the failure branch can leave errorMessage unchanged
    // when the user cancelled.
    var cancelled = false
    val result = UserSessionStore.onGoogleSignInClicked(context) {
        cancelled = true
    }
    isLoading.value = false
    result.onSuccess { session -> onAuthSuccess() }
        .onFailure { error ->
            // A sign-in the user cancelled shows no error
            if (!cancelled) {
                errorMessage.value =
                    error.localizedMessage ?: "Unable to sign in with Google. Please try again."
            }
        }
}
