/*
 * Adapts the view model's pricing save into a plain one-argument function that passes each config
 * straight through unchanged.
 */
package com.example.ui.screens

import com.example.data.OzaraPricingConfig
import com.example.ui.MobiChatViewModel

class AdminSavePricingConfig(private val viewModel: MobiChatViewModel) : Function1<OzaraPricingConfig, Unit> {
    override fun invoke(config: OzaraPricingConfig) {
        viewModel.adminSavePricingConfig(config)
    }
}
