/*
 * A no-argument function that hands its stored peer to the video-call callback when invoked.
 */
package com.example.ui.screens

import com.example.data.UserPublic

class StartVideoCall(
    private val onStartVideoCall: (UserPublic) -> Unit,
    private val peer: UserPublic,
) : () -> Unit {
    override fun invoke() {
        onStartVideoCall(peer)
    }
}
