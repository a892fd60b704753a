/*
 * Exposes the view model's toggleFollowChannel as a one-string function, forwarding its single
 * argument.
 */
package com.example

import com.example.ui.MobiChatViewModel

class ToggleFollowChannel(private val viewModel: MobiChatViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        viewModel.toggleFollowChannel(p1)
    }
}
