/*
 * Serves as a Compose effect's dispose result. On disposal it sends one final typing-stopped
 * signal, only if the last signal sent was "typing", and records that.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class TypingStateDisposable(
    private val onTypingChange: (Boolean) -> Unit,
    private val lastTypingSent: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        if (lastTypingSent.value) {
            lastTypingSent.value = false
            onTypingChange(false)
        }
    }
}
