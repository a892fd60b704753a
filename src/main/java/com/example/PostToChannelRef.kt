/*
 * Two-string callable that forwards both arguments, order preserved, to the view model's
 * postToChannel.
 */
package com.example

import com.example.ui.MobiChatViewModel

class PostToChannelRef(private val viewModel: MobiChatViewModel) : (String, String) -> Unit {
    override fun invoke(channelId: String, message: String) {
        viewModel.postToChannel(channelId, message)
    }
}
