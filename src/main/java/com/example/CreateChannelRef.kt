/*
 * Two-string callable that passes both arguments, in the same order, to createChannel.
 */
package com.example

import com.example.ui.MobiChatViewModel

class CreateChannelRef(private val viewModel: MobiChatViewModel) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) {
        viewModel.createChannel(p1, p2)
    }
}
