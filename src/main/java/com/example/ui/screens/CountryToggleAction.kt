/*
 * Builds a deferred action that sets one country's enabled flag through the view model.
 */
package com.example.ui.screens

import com.example.data.CountryInfo
import com.example.ui.MobiChatViewModel

internal fun CountryToggleAction(viewModel: MobiChatViewModel, country: CountryInfo, wantEnabled: Boolean): () -> Unit = {
    viewModel.adminToggleCountry(country.code, wantEnabled)
}
