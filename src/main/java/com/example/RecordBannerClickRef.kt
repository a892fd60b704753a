/*
 * Callable object that forwards its string argument unchanged to the view model's
 * recordBannerClick.
 */
package com.example

import com.example.ui.MobiChatViewModel

class RecordBannerClickRef(private val viewModel: MobiChatViewModel) : (String) -> Unit {
    override fun invoke(bannerId: String) {
        viewModel.recordBannerClick(bannerId)
    }
}
