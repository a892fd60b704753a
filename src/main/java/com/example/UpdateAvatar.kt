/*
 * Exposes the view model's updateAvatar as a one-string function, forwarding the argument.
 */
package com.example

import com.example.ui.MobiChatViewModel

class UpdateAvatar(private val viewModel: MobiChatViewModel) : Function1<String, Unit> {
    override fun invoke(avatarB64: String) {
        viewModel.updateAvatar(avatarB64)
    }
}
