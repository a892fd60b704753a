/*
 * Exposes the view model's banner-item upsert as a one-argument function that forwards each item
 * without changing it.
 */
package com.example.ui.screens

import com.example.data.OzaraBannerItem
import com.example.ui.MobiChatViewModel

class AdminUpsertBannerItem(private val viewModel: MobiChatViewModel) : Function1<OzaraBannerItem, Unit> {
    override fun invoke(item: OzaraBannerItem) {
        viewModel.adminUpsertBannerItem(item)
    }
}
