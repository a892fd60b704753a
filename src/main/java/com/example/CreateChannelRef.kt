/*
 * Two-string callable that passes both arguments, in the same order, to createChannel.
 */
package com.example

import com.example.ui.MobiChatViewModel

class CreateChannelRef(private val viewModel: MobiChatViewModel) : (String, String) -> Unit {
    override fun invoke(name: String, description: String) {
        viewModel.createChannel(name, description)
    }
}
