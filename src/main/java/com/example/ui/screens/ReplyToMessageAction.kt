/*
 * Sets the shared reply-target state to one fixed message each time it is invoked.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.DecryptedChatMessage

class ReplyToMessageAction(
    private val decrypted: DecryptedChatMessage?,
    private val replyingTo: MutableState<DecryptedChatMessage?>
) : () -> Unit {
    /**
     * A null message clears the reply target.
     */
    override fun invoke() { replyingTo.value = decrypted }
}
