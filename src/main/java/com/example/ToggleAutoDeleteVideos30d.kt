/*
 * Adapts toggleAutoDeleteVideos30d into a Boolean function, where the caller supplies the flag and
 * it is forwarded unchanged.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleAutoDeleteVideos30d(private val viewModel: MobiChatViewModel) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.toggleAutoDeleteVideos30d(enabled)
    }
}
