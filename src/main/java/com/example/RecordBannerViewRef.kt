/*
 * Callable object that forwards its string argument unchanged to the view model's
 * recordBannerView.
 */
package com.example

import com.example.ui.MobiChatViewModel

class RecordBannerViewRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(bannerId: String) {
        viewModel.recordBannerView(bannerId)
    }
}
