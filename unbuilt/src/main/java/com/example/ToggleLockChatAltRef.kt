/*
 * Callable object that, like ToggleLockChatRef, forwards its string argument to the view model's
 * toggleLockChat.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleLockChatAltRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.toggleLockChat(p1)
    }
}
