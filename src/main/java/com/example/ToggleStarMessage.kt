/*
 * Exposes toggleStarMessage as a one-string function, forwarding the argument to the view model.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleStarMessage(private val viewModel: MobiChatViewModel) : Function1<String, Unit> {
    override fun invoke(messageId: String) {
        viewModel.toggleStarMessage(messageId)
    }
}
