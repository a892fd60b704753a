/*
 * Opens the view-once viewer for one fixed message by writing it to the shared viewer state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.DecryptedChatMessage

class OpenViewOnceAction(
    private val decrypted: DecryptedChatMessage,
    private val activeViewOnceViewer: MutableState<DecryptedChatMessage?>
) : () -> Unit {
    override fun invoke() { activeViewOnceViewer.value = decrypted }
}
