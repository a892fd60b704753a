/*
 * When invoked, stores the captured decrypted message as the current action target in shared
 * Compose state, replacing any earlier target.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.DecryptedChatMessage

class ActionTargetMessageSetter(
    private val decrypted: DecryptedChatMessage,
    private val actionTargetMessageState: MutableState<DecryptedChatMessage?>
) : () -> Unit {
    override fun invoke() {
        actionTargetMessageState.value = decrypted
    }
}
