/*
 * Handles a remove request for one TV channel by posting a confirmation into the shared
 * pendingConfirm state rather than removing anything. Removal happens only when that
 * confirmation's onConfirm, a RemoveChannelAction, runs, and it is always marked dangerous.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.TvChannel
import com.example.ui.MobiChatViewModel

internal class RemoveChannelRequest(
    private val channel: TvChannel,
    private val viewModel: MobiChatViewModel,
    private val pendingConfirm: MutableState<AdminPendingConfirmation?>,
) : () -> Unit {
    override fun invoke() {
        pendingConfirm.value = AdminPendingConfirmation(
            title = "Remove ${channel.name}?",
            message = "Hide \"${channel.name}\" from Watch TV channels?",
            isDestructive = true,
            onConfirm = RemoveChannelAction(
                viewModel = viewModel,
                channel = channel,
            ),
        )
    }
}
