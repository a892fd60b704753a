/*
 * Implements a no-argument function that, when called, stores a danger-flagged prompt about
 * deleting this group in shared Compose state, with a DeleteChatAction for the same chat as its
 * confirm handler.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.ChatRoom
import com.example.ui.MobiChatViewModel

class DeleteChatConfirmation(
    private val chat: ChatRoom,
    private val viewModel: MobiChatViewModel,
    private val pendingConfirm: MutableState<AdminPendingConfirmation?>
) : (() -> Unit) {
    override fun invoke() {
        // Assigning replaces any confirmation still pending, so only the latest request is kept.
        pendingConfirm.value = AdminPendingConfirmation(
            title = "Are you sure?",
            message = "Delete group \"${chat.title}\" permanently?",
            isDestructive = true,
            onConfirm = DeleteChatAction(viewModel, chat)
        )
    }
}
