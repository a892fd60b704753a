/*
 * Carries out a confirmed channel removal by passing the view model both the channel's id and its
 * name.
 */
package com.example.ui.screens

import com.example.data.TvChannel
import com.example.ui.MobiChatViewModel

internal class RemoveChannelAction(
    private val viewModel: MobiChatViewModel,
    private val channel: TvChannel,
) : () -> Unit {
    override fun invoke() {
        viewModel.adminRemoveTvChannel(channel.id, channel.name)
    }
}
