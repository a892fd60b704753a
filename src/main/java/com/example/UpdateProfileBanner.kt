/*
 * Exposes the view model's updateProfileBanner as a one-string function, forwarding the argument
 * unchanged.
 */
package com.example

import com.example.ui.MobiChatViewModel

class UpdateProfileBanner(private val viewModel: MobiChatViewModel) : Function1<String, Unit> {
    override fun invoke(bannerB64: String) {
        viewModel.updateProfileBanner(bannerB64)
    }
}
