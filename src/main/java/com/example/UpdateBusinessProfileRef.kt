/*
 * Wraps the view model as a (BusinessProfileConfig) -> Unit, so callers can submit a profile
 * configuration without holding the view model.
 */
package com.example

import com.example.data.BusinessProfileConfig
import com.example.ui.MobiChatViewModel

class UpdateBusinessProfileRef(private val viewModel: MobiChatViewModel) : (BusinessProfileConfig) -> Unit {
    override fun invoke(config: BusinessProfileConfig) {
        viewModel.updateBusinessProfile(config)
    }
}
