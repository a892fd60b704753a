/*
 * Behaves like ActionTargetMessageSetter: invoking it writes the captured decrypted message into
 * the shared action-target state, overwriting any previous value.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.DecryptedChatMessage

class ActionTargetMessageSetterSecond(
    private val decrypted: DecryptedChatMessage,
    private val actionTargetMessageState: MutableState<DecryptedChatMessage?>
) : () -> Unit {
    override fun invoke() {
        actionTargetMessageState.value = decrypted
    }
}
