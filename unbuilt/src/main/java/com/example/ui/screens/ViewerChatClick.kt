/*
 * Click handler for a viewer row that does nothing for a null viewer and otherwise closes the
 * sheet before opening the chat.
 */
package com.example.ui.screens

import com.example.data.UserPublic

private class ViewerChatClick(
    private val viewer: UserPublic?,
    private val onOpenViewerChat: (UserPublic) -> Unit,
    private val showViewersSheet: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewer?.let {
            showViewersSheet.value = false; onOpenViewerChat(it)
        }
    }
}
