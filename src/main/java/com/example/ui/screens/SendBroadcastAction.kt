/*
 * No-argument function that marks one broadcast as being sent by storing it in shared state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.BroadcastListItem

class SendBroadcastAction(
    private val bc: BroadcastListItem,
    private val sendingBroadcast: MutableState<BroadcastListItem?>
) : () -> Unit {
    /**
     * Overwrites any broadcast already stored there.
     */
    override operator fun invoke() {
        sendingBroadcast.value = bc
    }
}
