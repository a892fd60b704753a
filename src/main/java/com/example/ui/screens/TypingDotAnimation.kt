/*
 * Cycles the shared dot step through 0, 1, 2 every half second until cancelled.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

suspend fun typingDotAnimation(typingDotStep: MutableIntState) {
    while (true) {
        delay(500)
        typingDotStep.intValue = (typingDotStep.intValue + 1) % 3
    }
}
