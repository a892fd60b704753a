/*
 * Click handler bound to a non-null viewer, so it always acts; the sheet flag is cleared before
 * the chat callback runs.
 */
package com.example.ui.screens

import com.example.data.UserPublic

private class ViewerChatOpener(
    private val onOpenViewerChat: (UserPublic) -> Unit,
    private val viewer: UserPublic,
    private val showViewersSheet: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Close the viewers sheet and open a chat with this viewer.
        showViewersSheet.value = false
        onOpenViewerChat(viewer)
    }
}
