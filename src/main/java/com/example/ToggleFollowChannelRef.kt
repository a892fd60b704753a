/*
 * Callable object that passes its string argument unchanged to the view model's
 * toggleFollowChannel.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleFollowChannelRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(channelId: String) {
        viewModel.toggleFollowChannel(channelId)
    }
}
