/*
 * Turns the view model's banner deletion into a function that takes the item's id string.
 */
package com.example.ui.screens

import com.example.ui.MobiChatViewModel

class AdminDeleteBannerItem(private val viewModel: MobiChatViewModel) : Function1<String, Unit> {
    override fun invoke(itemId: String) {
        viewModel.adminDeleteBannerItem(itemId)
    }
}
