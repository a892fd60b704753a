/*
 * Binds a reaction toggle to one message, forwarding its id with the chosen emoji.
 */
package com.example.ui.screens

import com.example.data.EncryptedMessage

class ToggleReactionAction(
    private val onToggleReaction: (String, String) -> Unit,
    private val rawMsg: EncryptedMessage
) : (String) -> Unit {
    override fun invoke(emoji: String) { onToggleReaction(rawMsg.id, emoji) }
}
