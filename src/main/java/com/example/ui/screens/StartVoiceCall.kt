/*
 * A no-argument function that hands its stored peer to the voice-call callback when invoked.
 */
package com.example.ui.screens

import com.example.data.UserPublic

class StartVoiceCall(
    private val onStartVoiceCall: (UserPublic) -> Unit,
    private val peer: UserPublic,
) : () -> Unit {
    override fun invoke() {
        onStartVoiceCall(peer)
    }
}
