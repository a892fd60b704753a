/*
 * Wraps the view model's top-banner save as a one-argument function, so callers can pass it
 * wherever a config handler is expected.
 */
package com.example.ui.screens

import com.example.data.OzaraTopBannerConfig
import com.example.ui.MobiChatViewModel

class AdminSaveTopBannerConfig(private val viewModel: MobiChatViewModel) : Function1<OzaraTopBannerConfig, Unit> {
    override fun invoke(config: OzaraTopBannerConfig) {
        viewModel.adminSaveTopBannerConfig(config)
    }
}
