/*
 * Debounces typing notifications: after 350 ms with non-empty input it reports typing, then
 * reports stopped 3 seconds later, with the shared flags preventing repeated calls.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun updateTypingState(
    onTypingChange: (Boolean) -> Unit,
    inputText: MutableState<String>,
    lastTypingSent: MutableState<Boolean>,
    lastTypingSentAtMs: MutableState<Long>
) {
    if (inputText.value.isNotEmpty()) {
        delay(350)
        val nowMs = System.currentTimeMillis()
        // Send true again only if none is pending or the last send is over 3 s old.
        if (!lastTypingSent.value || nowMs - lastTypingSentAtMs.value > 3000) {
            lastTypingSent.value = true
            lastTypingSentAtMs.value = nowMs
            onTypingChange(true)
        }
        delay(3000)
        if (lastTypingSent.value) {
            lastTypingSent.value = false
            onTypingChange(false)
        }
    } else if (lastTypingSent.value) {
        lastTypingSent.value = false
        onTypingChange(false)
    }
}
